package com.brareno.core.model;

/**
 * A service inspection (maintenance) notice of the platform server.
 */
public class Inspection {
}
