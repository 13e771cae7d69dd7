/*
 * Declares an empty model type with no fields or behaviour.
 */
package com.galberia.models;

public class Card {
}
