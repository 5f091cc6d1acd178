/*
 * Marker interface with no methods, implemented by CodeMessage and Friend.
 */
package com.obteria.macyandlarry.entity;

public interface ApplicationEntity {
}
