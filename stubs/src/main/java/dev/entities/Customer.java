/*
 * Stand-in for dev.entities.Customer,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package dev.entities;

public class Customer {
}
