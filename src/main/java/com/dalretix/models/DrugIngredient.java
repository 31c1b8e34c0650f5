/*
 * Wraps one ingredient ID, set through its constructor.
 */
package com.dalretix.models;

public class DrugIngredient {
    public String IngredientId;

    public DrugIngredient( String ingredientId ) {
        this.IngredientId = ingredientId;
    }
}
