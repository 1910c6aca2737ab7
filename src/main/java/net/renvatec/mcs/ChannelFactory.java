package net.renvatec.mcs;

import java.util.ArrayList;
import java.util.List;

/**
 * The static virtual channels a session announces in its client network data. None is registered
 * here, so a session joins only the user and I/O channels.
 */
public class ChannelFactory {

	private List<String> names = new ArrayList<>();

	public int getChannelCount() {
		return names.size();
	}

	public String getChannelName(int index) {
		return names.get(index);
	}
}
