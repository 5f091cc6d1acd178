/*
 * Lets a list refresh mixed items the same way. getSubmitId gives the id to query, and
 * updateStatus is called on the item to refresh it.
 */
package com.obteria.macyandlarry.entity;

/**
 * An item of a circle list (homework or theme) whose server status is refreshed by id.
 */
public interface ICircle {
    String getSubmitId();

    void updateStatus();
}
