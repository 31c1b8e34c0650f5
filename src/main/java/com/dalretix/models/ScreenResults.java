/*
 * Groups four Response containers, each created at construction so none starts null.
 */
package com.dalretix.models;

public class ScreenResults {
    public Response DDIResponse = new Response();
    public Response DDCResponse = new Response();
    public Response DFIResponse = new Response();
    public Response DAResponse = new Response();
}
