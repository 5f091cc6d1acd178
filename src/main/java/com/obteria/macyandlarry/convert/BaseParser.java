/*
 * Abstract base extended by each parser in this package. Subclasses must supply parse, which maps
 * one JSONObject to one entity, and they inherit the array and stream entry points defined here.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Group;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseParser<T extends ApplicationEntity> implements EntityParser<T> {

    @Override
    public abstract T parse(JSONObject jsonObject);


    @Override
    public Group<T> parseGroup(JSONArray jsonArray) {
        return null;
    }

    public T parseStream(InputStream inputStream) {
        return null;
    }

}
