/*
 * Each implementation handles one reply shape: parse reads a single JSON object, and parseGroup
 * reads a JSON array into a Group of the same entity type.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a JSON reply of the form-POST API into an entity.
 */
public interface EntityParser<T extends ApplicationEntity> {

    T parse(JSONObject jsonObject);

    Group<T> parseGroup(JSONArray jsonArray);
}
