/*
 * Base for sensors with two states; adds nothing beyond Sensor.
 */
package com.norrefen.common.sensor;

public abstract class BinarySensor extends Sensor {
}
