/*
 * Runs one client session in order: set up, connect and log in, upload a file and poll until it
 * completes, then print the remote folder's listing. It then downloads the file into a temporary
 * folder, polls again, and disconnects and finishes.
 */
package unlimited.example;

import java.io.File;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.TransferHook;

/**
 * The SDK's example: connects to a server, uploads a file, lists the remote folder and
 * downloads the file back. Arguments: HOST PORT USER PASSWORD FILE.
 */
public class SdkExample {

    public static void main(String[] args) throws Exception {
        File file = new File(args[4]);
        // The same folder takes the client's log and the downloaded copy.
        File back = new File(System.getProperty("java.io.tmpdir"), "sdk-example");
        back.mkdirs();

        FCClient client = new FCClient(args[0], Integer.parseInt(args[1]));
        client.setMode(1); // TCP
        client.setLogLocation(back.getPath());
        client.initialize();
        client.connect();
        client.login(args[2], args[3]);

        TransferHook upload = client.upload(file);
        // Polls every 100 ms with no time limit; the error message is printed whatever the
        // outcome.
        while (!upload.isTransferComplete()) {
            Thread.sleep(100);
        }
        System.out.println("Uploaded " + upload.getBytesSoFarAllFiles() + " bytes " + upload.getErrorMessage());

        FileListData listing = client.list();
        for (int i = 0; i < listing.size(); i++) {
            System.out.println(listing.getItem(i).getName());
        }

        // Takes the remote name and a local folder; the copy lands at back/name, the path printed
        // afterwards.
        TransferHook download = client.download(file.getName(), back.getPath());
        while (!download.isTransferComplete()) {
            Thread.sleep(100);
        }
        System.out.println("Downloaded to " + new File(back, file.getName()) + " " + download.getErrorMessage());

        client.disconnect();
        client.finish();
    }
}
