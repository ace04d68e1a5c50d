/*
 * Abstract BroadcastService subtype with no members of its own, used as a shared parent.
 */
package ch.cec.ircontrol.broadcast;

public abstract class DiscoveryBase extends BroadcastService {

}
