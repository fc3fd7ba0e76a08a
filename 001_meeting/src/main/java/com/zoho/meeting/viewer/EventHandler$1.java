package com.zoho.meeting.viewer;

/**
 * Holds no members.
 */
class EventHandler$1 {}
