package fentatix;

/**
 * Receives the progress events of a file transfer.
 */
public interface FileProgressListener
{
    public void reportFileProgress( FileEvent e );
}
