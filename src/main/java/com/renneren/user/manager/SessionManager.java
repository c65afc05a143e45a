package com.renneren.user.manager;

/**
 * Manager for the session of a client
 */
public class SessionManager {
}
