/*
 * Unchecked exception that records the server path, the client path and the direction of a failed
 * resource path conversion.
 */
package com.brirenex.ji.remote.converters.domain.schema;

public class ResourcePathConversionException extends RuntimeException {
    private final String serverPath;
    private final String clientPath;
    private final Direction direction;

    public enum Direction {
        toClient,toServer
    }

    public ResourcePathConversionException(String serverPath, String clientPath, Direction direction) {
        // Paths are ordered source to target: toServer with client "a" and server "b" gives
        // "a->b", and toClient gives "b->a". A null direction throws here.
        super("Resource path conversion failed. Direction \'" + direction.toString() + "\': " +
                (direction == Direction.toServer ? (clientPath + "->" + serverPath) : (serverPath + "->" + clientPath)));
        this.serverPath = serverPath;
        this.clientPath = clientPath;
        this.direction = direction;
    }

    public String getServerPath() {
        return serverPath;
    }

    public String getClientPath() {
        return clientPath;
    }

    public Direction getDirection() {
        return direction;
    }
}
