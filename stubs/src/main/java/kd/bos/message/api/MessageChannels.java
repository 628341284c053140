/* Stand-in for the platform's message channels: e-mail, SMS and the system message centre. */
package kd.bos.message.api;

public enum MessageChannels {
    EMAIL, SMS, MC
}
