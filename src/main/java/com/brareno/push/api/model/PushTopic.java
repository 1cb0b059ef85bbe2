package com.brareno.push.api.model;

/**
 * A push topic the device is subscribed to.
 */
public class PushTopic {
}
