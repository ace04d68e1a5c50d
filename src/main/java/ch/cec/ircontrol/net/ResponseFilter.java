/*
 * Predicate that decides whether a DnsResponse is accepted.
 */
package ch.cec.ircontrol.net;

public interface ResponseFilter {
	public boolean accepts(DnsResponse data);
}
