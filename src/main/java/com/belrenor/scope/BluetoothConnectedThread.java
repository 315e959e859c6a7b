package com.belrenor.scope;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This thread runs during a connection with a remote device.
 * It handles all incoming and outgoing transmissions.
 */
class BluetoothConnectedThread extends Thread {
	final BluetoothConnection owner;

	private final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;

	public BluetoothConnectedThread(BluetoothConnection owner_, BluetoothSocket socket_) {
		owner = owner_;
		socket = socket_;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		// Get the BluetoothSocket input and output streams
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {}
		inputStream = tmpIn;
		outputStream = tmpOut;
	}

	public void cancel() {
		try {
			socket.close();
		} catch (IOException e) {}
	}

	/**
	 * Unread input is drained first so stale bytes do not mix with the reply. Clearing ready then
	 * moves run() into receiving. IOExceptions are dropped.
	 */
	public void write(byte[] buffer) {
		try {
			// Flush any unread data
			int flush_count = inputStream.available();
			while (flush_count > 0) {
				inputStream.read();
				flush_count--;
			}
			owner.ready = false;
			outputStream.write(buffer);
			// Notify the UI Activity that the request was sent
			owner.handler.obtainMessage(3).sendToTarget();
		} catch (IOException e) {}
	}

	/**
	 * Loops until an IOException. While ready is false it receives one reply shaped by requestMode
	 * and then sets ready. While ready is true it idles.
	 */
	@Override
	public void run() {
		// Initialize the frames counter
		int frameCountdown = 5;
		// End index of the frame being received
		int frame_length = 0;
		// Initialize the buffer index
		int bufferIndex = 0;
		// Decimation counter used while recording in slow mode
		int decimationCounter = 0;
		// Keep listening to the InputStream while connected
		while (true) {
			if (!owner.ready) {
				if (!owner.started) {
					owner.started = true;
				}
				
				try {					
					// Modes 1, 5 and 6 read up to and including LF, null-terminating after each
					// byte. The index wraps to 0 at 1024. A read() result of -1 is ignored.
					if (owner.requestMode == 1 || 
						owner.requestMode == 6 ||
						owner.requestMode == 5) {
						// Variable length frame (small) - line-by-line reception
						bufferIndex = 0;
						boolean eolFlag = false;
						while (eolFlag==false) {
							int bytes = inputStream.read();
							if (bytes>=0) {   // InputStream.read() returns -1 on EOF
								// cast as a byte - this is important
								owner.frame[bufferIndex] = (byte)bytes;
								if (owner.frame[bufferIndex]==0x0A) eolFlag=true;
								bufferIndex++;
								// Terminate the string with null
								owner.frame[bufferIndex] = 0;
								// check for buffer overflow
								if (bufferIndex>=1024) bufferIndex=0;
							}							
						}
						// frame reception complete
						owner.ready = true;
						owner.handler.obtainMessage(2, -1, -1, null).sendToTarget();	
					} else if (owner.requestMode == 2) {
						// Line-by-line reception, wrapping around on buffer overflow
						bufferIndex = 0;
						boolean eolFlag = false;
						while (eolFlag==false) {
							int bytes = inputStream.read();
							if (bytes>=0) {   // InputStream.read() returns -1 on EOF
								owner.frame[bufferIndex] = (byte)bytes;
								if (owner.frame[bufferIndex]==0x0A) eolFlag=true;  // hunt for LF
								bufferIndex++;
								// Terminate the string with null
								owner.frame[bufferIndex] = 0;
								// check for buffer overflow
								if (bufferIndex>=1024) bufferIndex=0;
							}
						}
						owner.ready = true;
						owner.handler.obtainMessage(2, -1, -1, null).sendToTarget();
					} else if (owner.requestMode == 3 || 
							   owner.requestMode == 4 ||
							   owner.requestMode == 11 ||
							   owner.requestMode == 9) {
						// Single block reception framed by a 0xFA header and a 0xF5 trailer
						boolean metadata_error = false;
						// Modes 3, 4, 9 and 11 expect three 0xFA bytes, two length bytes high byte
						// first, the payload, then three 0xF5 bytes. For example, 0x01 0x20 means
						// 288 payload bytes.
						boolean headerFlag = false;
						int headerCounter = 0;
						while (headerFlag==false) {
							int bytes = inputStream.read();
							if (bytes>=0) {   // InputStream.read() returns -1 on EOF
								owner.frame[headerCounter] = (byte)bytes;
								if (bytes!=0xFA) metadata_error=true;
								headerCounter++;
								if (headerCounter>=3) headerFlag=true;
							}
						}
						if (!metadata_error) {
							if (ScopeView.timeBaseIndex>=15) {
								owner.handler.obtainMessage(6).sendToTarget();
							}
							// Clear out the frame to avoid stale data
							for (int d=0; d<1056; d++) owner.frame[d] = 0;
							bufferIndex = 0;
							// Two byte frame length, high byte first
							boolean lFlagHigh = false;
							while (lFlagHigh==false) {
								int bytes = inputStream.read();
								if (bytes>=0) {
									owner.frame[bufferIndex] = (byte)bytes;
									frame_length = bytes * 256;
									bufferIndex++;
									lFlagHigh=true;
								}
							}
							boolean lFlagLow = false;
							while (lFlagLow==false) {
								int bytes = inputStream.read();
								if (bytes>=0) {
									owner.frame[bufferIndex] = (byte)bytes;
									frame_length += bytes;
									bufferIndex++;
									lFlagLow=true;
								}
							}
							// check to see if the frame length is too large
							if (frame_length>1024) {
								metadata_error=true;
							}
							if (!metadata_error) { 
								// The two length bytes stay at frame[0] and frame[1], so the
								// payload ends at length + 2.
								frame_length += bufferIndex;
								while (bufferIndex<frame_length) {
									int bytes = inputStream.read();
									if (bytes>=0) {
										owner.frame[bufferIndex] = (byte)bytes;
										bufferIndex++;
									}
									if (bufferIndex==512 && ScopeView.timeBaseIndex>=15) {
										owner.handler.obtainMessage(6).sendToTarget();
									}
								}
								// read the closing metadata trailer
								boolean terminationFlag = false;
								int terminationCounter = 0;
								while (terminationFlag==false) {
									int bytes = inputStream.read();
									if (bytes>=0) {
										if (bytes!=0xF5) metadata_error=true;
										terminationCounter++;
										if (terminationCounter>=3) terminationFlag=true;
									}
								}
							} else {
								// flush out the spurious data
								int bytes = inputStream.available();
								while (bytes>0) {
									inputStream.read();
									bytes--;
								}
							}
						}
						// On any header, length or trailer error the frame is zeroed and 0 is
						// reported as its length.
						if (metadata_error) {
							// discard the faulty frame
							for (int d=0; d<1056; d++) owner.frame[d] = 0;
							bufferIndex = 0;
						}
						owner.ready = true;
						ScopeView.frameCountdown = 0;
						// arg1 is the stored byte count, including the two length bytes.
						owner.handler.obtainMessage(2, bufferIndex, -1, null).sendToTarget();
					} else if (owner.requestMode == 10 || 
							   owner.requestMode == 12) {
						// Length prefixed block received into the scratch buffer
						owner.handler.obtainMessage(6).sendToTarget();
						// Modes 10 and 12 receive into scratch. The length is clamped to scratch's
						// capacity, and then scratch is published as frame.
						bufferIndex = 0;
						boolean lFlagHigh = false;
						while (lFlagHigh==false) {
							int bytes = inputStream.read();
							if (bytes>=0) {
								owner.scratch[bufferIndex] = (byte)bytes;
								frame_length = bytes * 256;
								bufferIndex++;
								lFlagHigh=true;
							}
						}
						boolean lFlagLow = false;
						while (lFlagLow==false) {
							int bytes = inputStream.read();
							if (bytes>=0) {
								owner.scratch[bufferIndex] = (byte)bytes;
								frame_length += bytes;
								bufferIndex++;
								lFlagLow=true;
							}
						}
						// continue the decimation of the previous frame
						if (BelreNorMainActivity.slowMode) {
							if (BelreNorMainActivity.logDecimationCounter > 0) {
								decimationCounter = BelreNorMainActivity.logDecimationCounter;
							} else {
								decimationCounter = 0;
							}
						}
						// keep the block within the scratch buffer
						if (frame_length > owner.scratch.length - bufferIndex) {
							frame_length = owner.scratch.length - bufferIndex;
						}
						frame_length += bufferIndex;
						while (bufferIndex<frame_length) {
							if (inputStream.available()>0) {
								int bytes = inputStream.read();
								owner.scratch[bufferIndex] = (byte)bytes;
								if (BelreNorMainActivity.recordingFrames) {
									if (BelreNorMainActivity.slowMode) {
										// record one two-byte sample out of every logDecimation samples
										if (decimationCounter == 0 || decimationCounter == 1) {
											BelreNorMainActivity.logStream.write(bytes);
										}
										decimationCounter++;
										if (decimationCounter >= BelreNorMainActivity.logDecimation * 2) {
											decimationCounter = 0;
										}
									} else {
										BelreNorMainActivity.logStream.write(bytes);
									}
								}
								bufferIndex++;
							}
							if (bufferIndex==512) {
								owner.handler.obtainMessage(6).sendToTarget();
							}
						}
						// From here frame and scratch refer to the same array.
						owner.frame = owner.scratch;
						owner.ready = true;
						owner.handler.obtainMessage(2, bufferIndex, -1, null).sendToTarget();
						if (BelreNorMainActivity.slowMode) {
							BelreNorMainActivity.logDecimationCounter = decimationCounter;
						}
					} else if (owner.requestMode == 7 || 
							   owner.requestMode == 8) {
						// Streaming mode
						owner.scratch[0] = 4;
						owner.scratch[1] = 0;
						frame_length = 1026;
						bufferIndex = 2;
						while (bufferIndex<frame_length) {
							if (inputStream.available()>0) {
								int bytes = inputStream.read();
								owner.scratch[bufferIndex] = (byte)bytes;
								if (BelreNorMainActivity.recording) {
									BelreNorMainActivity.logStream.write(bytes);
								}
								bufferIndex++;
							}
							if (owner.requestMode == 8) {
								// store the even packet length in the first two bytes; this last
								// packet is handed on at the end of the pass
								int packet_length = bufferIndex - 2;
								if (packet_length % 2 > 0) packet_length--;
								owner.scratch[0] = (byte)(packet_length >> 8); 
								owner.scratch[1] = (byte)(packet_length & 0xff);
								frame_length = bufferIndex;
								frameCountdown = 1;
							}
							if (bufferIndex==512 && ScopeView.timeBaseIndex >= 15) {
								owner.handler.obtainMessage(6).sendToTarget();
							}
						}
						// Blocks reach the handler first after five passes, then every second
						// pass, and a mode 8 block at once. Only mode 8 sets ready, so mode 7 keeps
						// streaming.
						frameCountdown--;
						if (frameCountdown==0) {
							owner.frame = owner.scratch;	
							if (owner.requestMode == 8) {
								owner.ready = true;
							}
							owner.handler.obtainMessage(2, -1, -1, null).sendToTarget();
							frameCountdown=2;
						}
					}
				} catch (IOException e) {
					owner.connectionLost();
					break;
				}
			} else {
				// While ready, message 6 goes out on entering idle and then every 5000 loop
				// passes. The loop never sleeps.
				if (owner.started) {
					owner.started = false;
					owner.idleCounter = 0;
				}
				// send a message every 5000 idle iterations
				if (owner.idleCounter==0) {
					owner.handler.obtainMessage(6).sendToTarget();
					owner.idleCounter=5000;
				}
				owner.idleCounter--;
			}
		}
	}
}
