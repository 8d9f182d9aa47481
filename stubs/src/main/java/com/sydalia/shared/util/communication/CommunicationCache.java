/*
 * Stand-in for the i3 client library's (v9.5) CommunicationCache (the library can't be had here);
 * it works as the v9 stand-in's.
 */
package com.sydalia.shared.util.communication;

public class CommunicationCache extends com.sydalia.shared.communication.CommunicationCache {
}
