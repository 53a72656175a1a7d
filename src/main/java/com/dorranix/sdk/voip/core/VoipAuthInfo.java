package com.dorranix.sdk.voip.core;

/** An account's credentials (user, password, domain), made by VoipCoreFactory.createAuthInfo. */
public interface VoipAuthInfo {
}
