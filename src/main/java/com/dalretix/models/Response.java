/*
 * Screening outcome: a result list starting empty and a success flag starting false.
 */
package com.dalretix.models;

import java.util.ArrayList;

public class Response {
    public ArrayList<Result> resultList = new ArrayList<>();
    public boolean isSuccessful = false;
}
