/*
 * Describes one file of a resource with its id, name, type, path and start and end times, all kept
 * as text.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * One file of a resource description.
 */
public class VcomResourse implements Serializable {
    public String file_id;
    public String file_name;
    public String file_type;
    public String start_time;
    public String end_time;
    public String path;
}
