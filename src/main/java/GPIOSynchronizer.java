/*
 * Makes an asynchronous GPIO behave synchronously. Each write first samples the input pins and
 * queues that byte, so reads return, in order, the sample taken at each write.
 */
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Sinhronizator za klase baza"AbstractAsynchronousGPIO"
 */
public class GPIOSynchronizer extends AbstractSynchronizedGPIO {

    protected Queue<Byte> queued_inp = new ArrayDeque<>();
    protected AbstractAsynchronousGPIO gpio;

    public GPIOSynchronizer(AbstractAsynchronousGPIO gpio) {
        this.gpio = gpio;
    }

    @Override
    public void outb(byte b) throws IOException {
        // The sample is taken before b is driven. inb on an empty queue throws
        // NoSuchElementException.
        queued_inp.add(gpio.inb());
        gpio.outb(b);
        updateLastWritten(b);
    }

    @Override
    public byte inb() throws IOException {
        return queued_inp.remove();
    }

    @Override
    public void flushOutput() throws IOException {
    }

    @Override
    public void flushInput() throws IOException {
        queued_inp.clear();
    }
}
