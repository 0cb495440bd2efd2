/*
 * Drives a serial-in shift register through three output pins of another GPIO. outb shifts a byte
 * out most significant bit first, clocking each bit in, then pulses the latch pin. inb returns the
 * last byte written, since no pins are read back.
 */
import java.io.IOException;

public class ShReg extends AbstractAsynchronousGPIO {
    private byte clk_mask;
    private byte dat_mask;
    private byte rck_mask;
    private AbstractGPIO gpio;
    protected byte last_written = 0x00;

    public ShReg(AbstractGPIO gpio,byte clk_mask, byte dat_mask, byte rck_mask) {
        this.clk_mask = clk_mask;
        this.dat_mask = dat_mask;
        this.rck_mask = rck_mask;
        this.gpio = gpio;
    }

    @Override
    public void outb(byte b) throws IOException {
        last_written = b;
        // Other output pins keep their current levels; only the three masked bits are cleared.
        byte m = (byte) (gpio.inbOutputs()&~(clk_mask|dat_mask|rck_mask));
        for(int i = 0; i < 8; i++){
            // The top bit of b selects the data level, and b is shifted left after each clock.
            byte d = ((b&~0x7F)!=0)?dat_mask:0x00;
            gpio.outb((byte)(m|d));
            gpio.outb((byte)(m|d|clk_mask));
            b <<= 1;
        }
        gpio.outb((byte)(m|rck_mask));
        gpio.outb(m);
    }

    @Override
    public byte inb() {
        return last_written;
    }
}
