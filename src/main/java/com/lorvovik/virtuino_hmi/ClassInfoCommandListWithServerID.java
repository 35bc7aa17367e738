package com.lorvovik.virtuino_hmi;

/** Read requests of one server. */
public class ClassInfoCommandListWithServerID {
}
