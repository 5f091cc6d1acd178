package com.obteria.macyandlarry.entity;

/**
 * An item of a file list.
 */
public interface IFile {
}
