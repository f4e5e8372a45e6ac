/* Stand-in for LibVLC's util.HWDecoderUtil (libvlc-all 3.2.5): asks the device's codec list. */
package org.videolan.libvlc.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class HWDecoderUtil {
	public enum Decoder { NONE, MEDIACODEC, ALL }

	/** ALL when the device has a hardware video decoder, else NONE. */
	public static Decoder getDecoderFromDevice() {
		for (MediaCodecInfo codec: new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			for (String type: codec.getSupportedTypes()) {
				if (!codec.isEncoder() && codec.isHardwareAccelerated() && type.startsWith("video/"))
					return Decoder.ALL;
			}
		}
		// This stub never returns MEDIACODEC, unlike LibVLC, which chooses it for some chipsets.
		return Decoder.NONE;
	}
}
