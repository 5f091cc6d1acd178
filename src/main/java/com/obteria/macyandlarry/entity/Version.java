package com.obteria.macyandlarry.entity;

/**
 * The newest app version on the old version host. No caller reads its content, so no field is
 * declared.
 */
public class Version implements ApplicationEntity {
}
