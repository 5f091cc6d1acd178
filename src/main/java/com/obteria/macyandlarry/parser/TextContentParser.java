/*
 * Turns one stored content string into an HWContent, either as plain text or by walking the JSON
 * object's top-level keys once.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.entity.HWContent;
import com.valrivel.common.exception.DataParseError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the content of a homework or notice message, as HWContent.getContent() writes it:
 * {"content":text, "url":[attachment…], "class_info":[…], "batch_id":…, other keys…}. The other
 * keys go to extension_field; content that is not JSON is the plain text.
 */
public class TextContentParser {

    public HWContent parse(String content) throws DataParseError {
        HWContent hwContent = new HWContent();
        // Only the check trims: "  {...}" is parsed as JSON, and null gives an HWContent whose
        // text is null.
        if (content == null || !content.trim().startsWith("{")) {
            hwContent.text = content;
            return hwContent;
        }
        try {
            JSONObject json = new JSONObject(content);
            Map<String, String> extension = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value becomes text: a JSON null gives null, "a" gives a, 7 gives "7", and
                // an array such as [{"x":1}] gives its JSON text.
                String value = json.isNull(key) ? null : json.get(key).toString();
                if ("content".equals(key)) {
                    hwContent.text = value;
                } else if ("url".equals(key)) {
                    hwContent.attach_json = value;
                } else if ("class_info".equals(key)) {
                    hwContent.class_info = value;
                } else if ("batch_id".equals(key)) {
                    hwContent.batch_id = value;
                } else {
                    extension.put(key, value);
                }
            }
            // An object with only the four known keys leaves the extension list unset rather than
            // empty.
            if (!extension.isEmpty()) {
                hwContent.setExtensionList(extension);
            }
            return hwContent;
        } catch (Exception e) {
            throw new DataParseError(e);
        }
    }
}
