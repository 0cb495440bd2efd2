import java.io.IOException;

public class GALProgrammer {					
	public static final int BIT_SDIN = 0;
	public static final int BIT_SDOUT = 1;
	
	/*
	 * SCLK ~ Serial Clock for shifting synchronous data via SDIN
	 */
	public static final int BIT_SCLK = 2;
	public static final int BIT_SCK2 = 3;
	public static final int BIT_STB = 4;
	public static final int BIT_RCK2 = 5;
	public static final int BIT_SER2 = 6;
	public static final int BIT_PV = 7;
	
	public static final int BIT_RA0 = 0;
	public static final int BIT_RA1 = 5;
	public static final int BIT_RA2 = 4;
	public static final int BIT_RA3 = 3;
	public static final int BIT_RA4 = 2;
	public static final int BIT_RA5 = 1;
	
	public static final int BIT_PWR_EN = 6;
	public static final int BIT_HV_EN = 7;
	
	/**
	 * Pins missing from this mask are inputs; SDOUT is sampled and so must stay out.
	 */
	public static final byte OUTPUT_MASK = (byte)BitMaskGenerator.pack(new int[] {
		BIT_SDIN, BIT_SCLK, BIT_SCK2, BIT_STB, BIT_RCK2, BIT_SER2, BIT_PV
	});
	
	protected AbstractSynchronizedGPIO gpio;
	protected ShReg shreg;
	
	protected GALPES pes_cache;
	
	protected GALBitDislocator bit_dislocator;
	
	protected GALProgressEvent progress_event;
	
	public GALProgrammer(AbstractSynchronizedGPIO gpio) {
		pes_cache = null;
		bit_dislocator = null;
		progress_event = null;
		
		this.gpio = gpio;
		
		shreg = new ShReg(this.gpio,
				(byte)BitMaskGenerator.pack(BIT_SCK2),
				(byte)BitMaskGenerator.pack(BIT_SER2),
				(byte)BitMaskGenerator.pack(BIT_RCK2));
	}
	
	public void setProgressEvent(GALProgressEvent event) {
		progress_event = event;
		if(bit_dislocator != null)
			bit_dislocator.setProgressEvent(progress_event);
	}
	
	public void initHardware() throws IOException {
		gpio.outb((byte)0);
		
		// make shift register outputs disabled
		shreg.outb((byte)BitMaskGenerator.pack(new int[] {BIT_PWR_EN, BIT_HV_EN}));
		
		gpio.flush();
	}
	
	/**
	 * Takes bits 0..5 of address only; a value of 64 or more would index past bit_order and throw.
	 * The top two shift register bits (power and HV enables) are kept.
	 */
	protected void setRA(int address) throws IOException {
		final int[] bit_order = {
			BIT_RA0, BIT_RA1, BIT_RA2, BIT_RA3, BIT_RA4, BIT_RA5
		};
		
		int a = 0;
		
		for(int i = 0; i < 8; i++)
			if((address & (1 << i)) != 0)
				a |= (1 << bit_order[i]);
		
		shreg.outb((byte)((shreg.inb() & 0xC0) | a));
		gpio.flush();
	}
	
	/**
	 * Enable bits are active low; VCC comes up before the high voltage, each with a settling
	 * pause.
	 */
	public void powerOn() throws IOException, InterruptedException {
		shreg.clearBit(BIT_PWR_EN);
		gpio.flush();

		Thread.sleep(100); // pause to stabilize VCC
		
		shreg.clearBit(BIT_HV_EN);
		gpio.flush();
		
		Thread.sleep(300); // pause to stabilize HV
		
		gpio.setBit(BIT_STB);
		gpio.flush();
	}
	
	public boolean selectGAL(String GALName) {
		return selectGAL(GALPES.GALTypeFromName(GALName));
	}
		
	public boolean selectGAL(int galType) {
		bit_dislocator = null;
		pes_cache = null;
		
		bit_dislocator = GALBitDislocator.getBitDislocator(galType, this);
		
		if(bit_dislocator == null)
			return false;
		
		bit_dislocator.setProgressEvent(progress_event);
		
		return true;
	}
	
	/**
	 * One clock pulse fewer than count, because the first bit is valid once the address is
	 * strobed. The two extra writes add samples so count bytes are available to read back.
	 */
	public boolean[] readBlock(int block_address, int count) throws IOException {
		boolean[] readed = new boolean[count];
		
		gpio.clearBit(BIT_PV);
		
		setRA(block_address);
		
		gpio.clearBit(BIT_STB);
		gpio.setBit(BIT_STB); // clock address into GAL
		gpio.flush();
		
		/*
		 * If SCLK is held high for some small time (~1us) after the last SCLK 
		 * transition, the next output cell address will be loaded into the address 
		 * counter. It will then be ready with valid data after a normal setup time
		 * 
		 * This code change SCLK bit of the GPIO to setup next clocked bit
		 * then rely on latency of USB call to give time to for SCLK signal to setup
		 */

		for(int i = 1; i < count; i++) {
			gpio.setBit(BIT_SCLK);
			gpio.clearBit(BIT_SCLK);
		}
		
		gpio.outb(); // SCLK initially 0 then
		gpio.outb(); // SCLK line level in time to set next val
		gpio.flushOutput();
		
		// Each sample is used by getBit, which calls inb, and then a second inb is taken; sample
		// count and pulse count must stay in step.
		for(int i = 0; i < count; i++) {
			readed[i] = gpio.getBit(BIT_SDOUT);
			
			gpio.inb();
		}
		
		return readed;
	}
	
	/**
	 * Restarts the whole sleep after an interrupt, so the programming pulse is never cut short;
	 * the interrupt flag is not restored.
	 */
	private void uninterruptableSleep(int ms) {
		boolean int_flag = true;
		
		while(int_flag) {
			int_flag = false;
			
			try {
				Thread.sleep(ms);
			} catch(InterruptedException e) {
				int_flag = true;
			}
		}
	}
	
	/**
	 * Reads the signature first so pes_cache is set when the device type is checked below; the STB
	 * low time sets the programming pulse length.
	 */
	protected void writeBlockTimed(int block_address, boolean[] block, int time) throws IOException {
		getPES();
		
		gpio.setBit(BIT_PV); // programming voltage on
		setRA(block_address);
		
		for(boolean bit: block) {
			gpio.setBit(BIT_SDIN, bit);
			gpio.setBit(BIT_SCLK);
			gpio.clearBit(BIT_SCLK);
		}
		
		if(pes_cache.GALType != GALPES.GAL_TYPE_16V8 && pes_cache.GALType != GALPES.GAL_TYPE_16V8A && 
				pes_cache.GALType != GALPES.GAL_TYPE_20V8 && pes_cache.GALType != GALPES.GAL_TYPE_20V8A)
			gpio.clearBit(BIT_SDIN);
		
		gpio.clearBit(BIT_STB);
		gpio.flush();
		
		uninterruptableSleep(time);
		
		gpio.setBit(BIT_STB);
		gpio.clearBit(BIT_PV);
		gpio.flush();
	}
	
	public void writeBlock(int block_address, boolean[] block) throws IOException {
		writeBlockTimed(block_address, block, getPES().programmingTimeMs);
	}
	
	public void eraseBlock(int block_address, boolean[] block) throws IOException {
		// same as write block but with the erase time from PES config
		writeBlockTimed(block_address, block, getPES().eraseTimeMs);
	}
	
	public GALPES readPES() throws IOException {
		pes_cache = bit_dislocator.readPES();
	
		return pes_cache;
	}
	
	public GALPES getPES() throws IOException {
		if(pes_cache == null)
			return readPES();
		
		return pes_cache;
	}
	
	public boolean checkPES() throws IOException {
		return (getPES().GALType == bit_dislocator.getGALType());
	}
	
	// automatically readed and writed global configurations
	// like SECURITY, XOR, ASYNC by dislocator
	
	public boolean[] readFuses() throws IOException {
		return bit_dislocator.readFuses();
	}
	
	public void writeFuses(boolean[] fuses) throws IOException {
		bit_dislocator.writeFuses(fuses);
	}
	
	public void eraseFuses() throws IOException {
		bit_dislocator.eraseFuses();
	}
	
	/**
	 * Turns off the high voltage first, waits, then resets outputs and turns off VCC, the reverse
	 * of powerOn.
	 */
	public void powerOff() throws IOException {
		shreg.setBit(BIT_HV_EN);
		gpio.flush();
		uninterruptableSleep(500);
		
		// set shiftreg to default
		shreg.outb((byte)BitMaskGenerator.pack(BIT_HV_EN));
		
		// set GPIO to default (clear outputs data bits)
		gpio.outb((byte)(gpio.inbOutputs() & BitMaskGenerator.pack(new int[] {
				BIT_SCK2, BIT_SER2, BIT_RCK2
		})));
		
		gpio.flush();
		
		shreg.setBit(BIT_PWR_EN);
		gpio.flush();
		
		uninterruptableSleep(100);
	}
}
