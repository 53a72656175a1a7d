package com.dorranix.sdk.voip.core;

/** A codec of the engine, found by VoipCore.findPayloadType. */
public interface PayloadType {
}
