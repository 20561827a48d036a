package dev.sytavex.player.shared;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

/** The Fence app's service: its tunnel's state, name look-ups and sockets opened through it. */
interface IFence {
    Bundle status();
    Bundle resolve(String host);
    ParcelFileDescriptor open(in byte[] address, int port, int timeoutMs, out String[] why);
}
