package com.obteria.macyandlarry.convert;

/**
 * Reply of the push registration: the status envelope.
 */
public class RegisterPushParser extends CodeMessageParser {
}
