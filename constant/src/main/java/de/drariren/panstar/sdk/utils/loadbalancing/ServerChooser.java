package de.drariren.panstar.sdk.utils.loadbalancing;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the given servers in turn.
 *
 * @param <T> the type of the servers' configurations
 */
public class ServerChooser<T extends LoadbalancingConfiguration> {

    private final List<T> servers;

    private final AtomicInteger next = new AtomicInteger();

    public ServerChooser(List<T> servers) {
        this.servers = List.copyOf(servers);
    }

    /**
     * @return all servers of this chooser
     */
    public List<T> getServers() {
        return servers;
    }

    /**
     * @return the server whose turn it is
     * @throws ServerNotFoundException if there is no server to choose
     */
    public T getNextServer() throws ServerNotFoundException {
        if (servers.isEmpty()) {
            throw new ServerNotFoundException("No server available");
        }
        return servers.get(Math.floorMod(next.getAndIncrement(), servers.size()));
    }
}
