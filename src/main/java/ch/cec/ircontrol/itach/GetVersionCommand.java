/*
 * Requests the gateway's version string, optionally for one module, and keeps the reply text as
 * the version. getError reports a failure until a version has been stored.
 */
package ch.cec.ircontrol.itach;

public class GetVersionCommand extends GcCommand {
	
	private int module;
	private String version;

	public GetVersionCommand(final int module) {
		super();
		this.module = module;
	}

	/**
	 * @see ch.cec.ircontrol.itach.GcCommand#serialize()
	 */
	@Override
	public String serialize() {
		// A module of 0 means no module argument: this sends "getversion\r\n", whereas module 2
		// would send "getversion,2\r\n".
		if (this.module == 0) {
			return "getversion\r\n";
		} else {
			return "getversion," + this.module + "\r\n";
		}
	}
	
	@Override
	public void handleReply(String reply) {
		super.handleReply(reply);
		// Calls super.getError directly, because this class's own getError would return "Unknown
		// Error" here while the version is still null.
		if (super.getError() == null) {
			if (this.module != 0) {
				if (reply == null) {
					return;
				}
				final String[] sa = reply.split(",");
				// For a module query, a three-field reply keeps only its first field, so "v,b,c"
				// gives "v"; replies of other shapes are stored whole.
				if (sa.length == 3) {
					reply = sa[0];
				}
			}

			this.version = reply;
		}
	}
	
	/**
	 * @see ch.cec.ircontrol.itach.GcCommand#getError()
	 */
	@Override
	public String getError() {
		// A missing version counts as an error even when GcCommand recorded none, and it replaces
		// GcCommand's own error text with "Unknown Error".
		if (this.version == null) {
			return "Unknown Error";
		} else {
			return super.getError();
		}
	}
	
	public String getVersion() {
		return this.version;
	}

}
