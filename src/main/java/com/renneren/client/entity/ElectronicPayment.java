/*
 * Declares an empty subclass of Entity that adds no fields or behavior.
 */
package com.renneren.client.entity;

import com.renneren.entity.Entity;

public class ElectronicPayment extends Entity {
}
