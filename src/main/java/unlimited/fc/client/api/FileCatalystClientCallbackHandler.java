package unlimited.fc.client.api;

/**
 * A caller's handler for data about its transfers; the client stores it and hands it on to each
 * transfer it starts.
 */
public interface FileCatalystClientCallbackHandler {
}
