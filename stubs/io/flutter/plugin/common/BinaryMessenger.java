/*
 * Stand-in for Flutter's BinaryMessenger (the host program, not served here): it keeps a handler
 * for each channel name; messages are objects, not encoded bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
