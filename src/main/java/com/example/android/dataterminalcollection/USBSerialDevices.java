/*
 * Finds attached USB devices that the default or a custom prober recognizes, remembers one device
 * id and port index, then opens and configures that port for reading. Callers run
 * initUsbSerialDevice first, which sets deviceId, portNum, deviceStatus and STATUS.
 * permissionSerialPort then finds the device by deviceId, opens it through usbManager and sets up
 * serialPort. readSerialPort and read work only after that.
 */
package com.example.android.dataterminalcollection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class USBSerialDevices
{

	/**
	 * Never assigned in this class, so callers must set it before any method that walks the device
	 * list.
	 */
	public UsbManager usbManager;          // Используется для взаимодействия с USB

	private List<UsbSerialDriver> drivers; // Тут будут храниться данные по драйверам

	/**
	 * Written by initUsbSerialDevice and read by permissionSerialPort to find the same device and
	 * port again; both start at 0.
	 */
	private int deviceId, portNum;

	private UsbSerialDriver driver;

	public UsbSerialPort serialPort;

	public String STATUS = "";

	boolean connect = false;

	public boolean deviceStatus = false;

	private UsbSerialDriver usbDriver;

	private UsbDeviceConnection usbConnection;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	public static final String INTENT_ACTION_GRANT_USB = "com.example.android.dataterminalcollection.GRANT_USB";

	/**
	 * Probes every attached device. deviceId and portNum keep only the last device with a driver
	 * and its last port. A device without a driver does not reset STATUS and deviceStatus
	 * once a device with a driver has been found.
	 */
	public void initUsbSerialDevice() {
		receiveVID_PID();

		UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();

		UsbSerialProber customProber = CustomProber.getCustomProber();

		drivers = defaultProber.findAllDrivers(usbManager);

		for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			// The default prober wins, and the custom prober is tried only when it returns null.
			if ((driver = defaultProber.probeDevice(usbDevice)) == null) {
				driver = customProber.probeDevice(usbDevice);
			}

			if ( driver != null ) {
				// For a device with two ports, portNum ends as 1. A driver with no ports changes
				// nothing.
				for ( int port = 0; port < driver.getPorts().size(); port++ ) {
					deviceId = usbDevice.getDeviceId();
					portNum  = port;
					deviceStatus = true;
					STATUS = "Есть устройства с последовательным USB портом";
				}
			} else if (!deviceStatus) {
				STATUS = "Нет устройства с последовательным USB портом";
				deviceStatus = false;
			}
		}
	}

	public void permissionSerialPort() throws IOException {
		UsbDevice usbDevice = null;
		// If more than one device matches deviceId, the last one seen is kept.
		for (UsbDevice v: usbManager.getDeviceList().values())
			if (v.getDeviceId() == deviceId)
				usbDevice = v;
		if (usbDevice == null) {
			status("Сбой подключения: устройство не найдено");
			return;
		}

		// Probes in the same order as initUsbSerialDevice, so the same kind of driver is chosen.
		usbDriver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
		if (usbDriver == null) {
			usbDriver = CustomProber.getCustomProber().probeDevice(usbDevice);
		}
		if (usbDriver == null) {
			return;
		}

		if (usbDriver.getPorts().size() < portNum) {
			return;
		}

		serialPort = usbDriver.getPorts().get(portNum);
		// openDevice returns null on failure, and hasPermission separates a refused permission
		// from any other failure.
		usbConnection = usbManager.openDevice(usbDriver.getDevice());
		if (usbConnection == null) {
			if (usbManager.hasPermission(usbDriver.getDevice())) {
				status("Сбой подключения: не удалось открыть порт");
				return;
			}
			status("Сбой подключения: отказано в разрешении");
			return;
		}
		try {
			setParametersSerialPort();
		} catch (IOException e) {
			// The device is released again when its port can't be opened or set up.
			usbConnection.close();
			throw e;
		}
		// Set only once the port is open and configured.
		connect = true;
		usbConnection.getSerial();
	}

	private void setParametersSerialPort() throws IOException {
		// This opens the port picked by portNum above.
		serialPort = usbDriver.getPorts().get(portNum);
		serialPort.open(usbConnection);
		// 19200 baud, 8 data bits, 1 stop bit, no parity.
		serialPort.setParameters(19200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
		serialPort.setRTS(true);
	}

	public String readSerialPort() {
		// Takes at most 4096 bytes per call, and anything longer waits for the next call.
		byte[] buffer = new byte[4096];
		int len = 0;
		try {
			// On IOException len stays 0, so the caller gets null, just as when nothing arrived.
			len = read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String data = null;
		if (len > 0) {
			// A multibyte character cut at the end of the buffer decodes as a replacement
			// character.
			data = new String(buffer, 0, len, StandardCharsets.UTF_8);
		}
		return data;
	}

	private void receive(byte[] response) {

	}

	void status(String s) {

	}

	public int read(byte[] src) throws IOException {
		// Waits up to 1000 ms and needs serialPort set by permissionSerialPort.
		return serialPort.read(src, 1000);
	}

	/**
	 * Hands each attached device's vendor and product id to a CustomProber.
	 */
	public void receiveVID_PID() {
		int VID;
		int PID;
		HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		Iterator<String> deviceIterator = usbDevices.keySet().iterator();
		while (deviceIterator.hasNext())
		{
			String deviceName = deviceIterator.next();
			UsbDevice device = usbDevices.get(deviceName);
			VID = device.getVendorId();
			PID = device.getProductId();
			CustomProber myProber = new CustomProber();
			myProber.setVID_PID(VID, PID);
		}
	}

}
