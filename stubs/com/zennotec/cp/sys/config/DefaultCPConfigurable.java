package com.zennotec.cp.sys.config;

/**
 * Stand-in for the gateway's configuration: something the gateway hands a configuration tree.
 */
public class DefaultCPConfigurable {

	protected ConfigNode root;

	/**
	 * Called by the gateway when it hands over the configuration.
	 */
	public void setConfiguration(ConfigNode root) {
		this.root = root;
		configurationInitted();
	}

	public ConfigNode getConfig() {
		return root;
	}

	/**
	 * Writes the whole tree back to its file; the path is not used here.
	 */
	public void saveConfigNode(String path, ConfigNode node) {
		try {
			root.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void configurationInitted() {
	}
}
