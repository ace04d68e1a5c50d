/*
 * A light action wrapper that is also a Sink, passing each write on to an optional callback;
 * copyTo and clone carry that callback into the new action.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;

public class HueLightCallbackAction extends HueLightActionWrapper implements Sink {
  Sink callback;

  public HueLightCallbackAction(Device2 remote, Sink callback) {
    super(remote);
    this.callback = callback;
  }

  @Override
  public void copyTo(Command params) {
    // params must be a HueLightCallbackAction, or the cast after the base copy throws
    // ClassCastException.
    super.copyTo(params);
    ((HueLightCallbackAction) params).callback = callback;
  }

  @Override
  public void write(Object args) {
    // With no callback, writes are dropped silently.
    if (callback != null) {
      callback.write(args);
    }
  }

  @Override
  public HueLightActionWrapper clone() {
    HueLightCallbackAction m = new HueLightCallbackAction(getRemote(), callback);
    copyTo(m);
    return m;
  }
}
