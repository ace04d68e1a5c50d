/*
 * Single-method target that receives any object through write.
 */
package ch.cec.ircontrol.browse;

public interface Sink
{
    void write(Object value);
}
