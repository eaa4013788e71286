/*
 * Turns a DeviceState transport into a singleton command channel for one Bluetooth device, and
 * reports the device's replies as Handler messages for the app. Outgoing calls go through the send
 * helpers, which stamp vendor id 0xA55A and pass a command code and an optional value to the
 * transport. Transport events reach MessageHandler, which forwards connection events and hands
 * packets to handlePacket. Successful packets with the same vendor id are decoded by
 * dispatchResponse into messages whose what is a GaiaMessageId ordinal, posted to the handler
 * given to setHandler. Several decoders branch on deviceVersion, which only a packet with command
 * 0x00 sets, so that packet has to be decoded before any version-gated one.
 */
package com.belnefen.gaia.command;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the Gaia commands to the device and reports its responses to the registered handler.
 */
public class GaiaCommandManager {

    /**
     * Created on the first getInstance call and never cleared afterwards, so one manager and one
     * registered transport handler exist for the process.
     */
    private static GaiaCommandManager instance = null;
    /**
     * Receiver of every report this class posts; it stays null until setHandler is called, and
     * every posting path dereferences it.
     */
    private Handler handler = null;

    public static int FLAG_PRIMARY = 0x01;
    public static int FLAG_SECONDARY = 0x02;
    public static int VALUE_OFF = 0x00;
    public static int VALUE_ON = 0x01;

    /**
     * Report codes travel as Message.what equal to the ordinal, and receivers map them back with
     * fromIndex. Inserting or reordering a constant therefore shifts the code of every later one.
     */
    public enum GaiaMessageId {
        Connected,
        Disconnected,
        Error,
        DeviceVersion,
        ProtoVersion,
        Volume,
        sysMute,
        callMute,
        toneVolume,
        trimVolume,
        volLimit,
        BatteryLevel,
        BatteryVoltage,
        BatteryLow,
        ChargerConnected,
        Charging,
        AudioIn,
        AudioOut,
        AudioFreq,
        ActiveCodec,
        AudioCodec,
        AudioCodecBuffer,
        LEDOption,
        AudioBitsPerSample,
        USBBitsOption,
        CrossfeedLevel,
        OverSampleRate,
        DacAmpMode,
        DacFilter,
        GeqEnable,
        GeqPreamp,
        GeqParams,
        EqHeadroom,
        GeqQ,
        OutputImpedance,
        DctEnable,
        DctParameter,
        DctVersion,
        DctLevel,
        VoiceActivation,
        ActiveCall,
        HfpMic,
        HfpProfile,
        MicLoopbackVolume,
        ReconnectOption,
        AmbientParam,
        HdSra,
        latencyReport,
        Charger,
        SysAutoPowerOff,
        SysAutoPowerMode,
        BatteryCare,
        DeviceList,
        SniffOption,
        AuthenConnecting,
        AuthenConnected,
        AuthenFail,

        DeviceStateInfo;

        /**
         * values() builds a new array on each call, so a copy is cached once and indexed directly.
         */
        private static final GaiaMessageId[] VALUES = values();
        /**
         * Out-of-range indexes such as -1 or VALUES.length give null rather than throwing.
         */
        public static GaiaMessageId fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    /**
     * The positions line up with the raw numbers a caller receives. For example, a DacFilter
     * report value of 1 passed to fromIndex gives DAC_FILTER_SLOW_ROLL_OFF.
     */
    public enum DacFilter {
        DAC_FILTER_SHARP_ROLL_OFF,
        DAC_FILTER_SLOW_ROLL_OFF,
        DAC_FILTER_SHORT_DELAY_SHARP_ROLL_OFF,
        DAC_FILTER_SHORT_DELAY_SLOW_ROLL_OFF;

        private static final DacFilter[] VALUES = values();
        public static DacFilter fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    /**
     * The 0x10 state report carries the oversample rate in two bits (0 to 3). fromIndex maps 0 to
     * 2 and returns null for 3.
     */
    public enum OverSampleRate {
        OSR_1x,
        OSR_2x,
        OSR_4x;

        private static final OverSampleRate[] VALUES = values();
        public static OverSampleRate fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    /**
     * Only two positions exist, matching the single bit the 0x10 state report uses for bits per
     * sample.
     */
    public enum BitsPerSample {
        AUDIO_BITS_PER_SAMPLE_16,
        AUDIO_BITS_PER_SAMPLE_24;

        private static final BitsPerSample[] VALUES = values();
        public static BitsPerSample fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    /**
     * The positions double as bit numbers in codec masks: SBC is bit 0, AAC bit 1, APTX bit 2 and
     * APTX_HD bit 3. Both setAudioCodecs and the 0x00 decoder shift by indexOf, so reordering
     * these constants changes the bits on the wire.
     */
    public enum AudioCodec {
        AUDIO_CODEC_SBC,
        AUDIO_CODEC_AAC,
        AUDIO_CODEC_APTX,
        AUDIO_CODEC_APTX_HD,
        AUDIO_CODEC_LDAC;

        private static final AudioCodec[] VALUES = values();
        public static AudioCodec fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }

        /**
         * Linear search by identity. A value not found in the array, such as null, yields
         * VALUES.length+1, which is 6.
         */
        public static int indexOf(AudioCodec val) {
            for (int i = 0; i < VALUES.length; i++) {
                if (VALUES[i] == val)
                    return i;
            }
            return VALUES.length+1;
        }



    }
    /**
     * Maps a profile index by position through fromIndex; out-of-range input gives null.
     */
    public enum HfpVersion {
        HFP_PROFILE_1_7,
        HFP_PROFILE_1_5;

        private static final HfpVersion[] VALUES = values();
        public static HfpVersion fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    /**
     * Three positions, read through fromIndex like the other enums here.
     */
    public enum HfpMode {
        HFP_NONE,
        HFP_NARROW_BAND,
        HFP_WIDE_BAND;

        private static final HfpMode[] VALUES = values();
        public static HfpMode fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    /**
     * The 0x10 report carries the input in two bits, so every value from 0 to 3 has a constant.
     * For example, 2 gives AUDIO_IN_BT_1.
     */
    public enum AudioInput {
        AUDIO_IN_NONE,
        AUDIO_IN_USB,
        AUDIO_IN_BT_1,
        AUDIO_IN_BT_2;

        private static final AudioInput[] VALUES = values();
        public static AudioInput fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    /**
     * Covers all four values of the two-bit frequency field in the 0x10 report. For example, 1
     * gives AUDIO_FREQ_48KHz.
     */
    public enum AudioFreq {
        AUDIO_FREQ_44_1KHz,
        AUDIO_FREQ_48KHz,
        AUDIO_FREQ_88_2KHz,
        AUDIO_FREQ_96KHz;

        private static final AudioFreq[] VALUES = values();
        public static AudioFreq fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    /**
     * Three positions for the LED setting; the 0x01 report sends its value as a low nibble, so
     * values 3 to 15 map to null.
     */
    public enum LedOption {
        LEDOption_RGB,
        LEDOption_WHITE,
        LEDOption_OFF;

        private static final LedOption[] VALUES = values();
        public static LedOption fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }
    /**
     * Posted as the object of SysAutoPowerMode after the 0x00 decoder reads bits 7 and 6 of byte
     * 13. This enum has no fromIndex.
     */
    public enum AutoPowerMode {
        AutoPower_ON,
        AutoPower_OFF_WHEN_CONNECTED,
        AutoPower_OFF_WHEN_DISCONNECTED;

        private static final AutoPowerMode[] VALUES = values();
    }

    /**
     * The field initializer runs before the constructor body, so transport is already set when the
     * constructor registers the handler on it.
     */
    DeviceState transport = DeviceState.getInstance();

    /**
     * Private, so the only instance comes from getInstance. Creating it points the transport's
     * events at this manager.
     */
    private GaiaCommandManager() {
        transport.setHandler(createHandler());
    }

    /**
     * Has no locking, so two threads making the first call at the same moment could each build a
     * manager and each register a handler on the transport.
     */
    public static GaiaCommandManager getInstance() {
        if (instance == null) {
            instance = new GaiaCommandManager();
        }
        return instance;
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper and throws if that
     * thread has none. The first getInstance call must therefore run on a Looper thread such as
     * the main thread, and transport events are then handled on that thread.
     */
    private Handler createHandler() {
        return new MessageHandler(this);
    }

    /**
     * Every trace goes to the debug log under one fixed tag.
     */
    private void log(String message) {
        Log.d("DEVTAG GaiaCommandManager", message);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Manage specific Messages.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static class MessageHandler extends Handler {

        /**
         * Held weakly so the handler does not itself keep the manager alive. The static instance
         * field keeps it reachable, so get() returns the manager while that field is set.
         */
        final WeakReference<GaiaCommandManager> manager;

        public MessageHandler(GaiaCommandManager manager) {
            this.manager = new WeakReference<GaiaCommandManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            final GaiaCommandManager manager = this.manager.get();

            // Relies on the transport putting a TransportEvent ordinal in msg.what. The result
            // feeds a switch, so an index outside that enum gives null and the switch throws.
            final DeviceState.TransportEvent messageId = DeviceState.TransportEvent.fromIndex(msg.what);
            switch (messageId) {
                case PACKET:
                    // For PACKET events, msg.obj holds the GaiaPacket; handlePacket casts it.
                    manager.handlePacket(msg);
                    break;

                case CONNECTED:
                    manager.log("GaiaHandleMsg : CONNECTED");
                    manager.handler.obtainMessage(GaiaMessageId.Connected.ordinal()).sendToTarget();
                    break;

                case DISCONNECTED:
                    manager.log("GaiaHandleMsg : DISCONNECTED");
                    manager.handler.obtainMessage(GaiaMessageId.Disconnected.ordinal()).sendToTarget();
                    break;

                case ERROR:
                    manager.log("GaiaHandleMsg : ERROR");
                    // The transport's error object is passed through unchanged as the report's
                    // obj.
                    manager.handler.obtainMessage(GaiaMessageId.Error.ordinal(), msg.obj).sendToTarget();
                    break;

                // Stream events are only logged; nothing is forwarded to the app.
                case STREAM:
                    manager.log("GaiaHandleMsg : STREAM");
                    break;

                default:
                    manager.log("GaiaHandleMsg : UNKNOWN");
                    break;
            }
        }
    }


    /**
     * A packet without a status counts as failed, just like a non-SUCCESS status, but only the
     * non-SUCCESS case is logged. Either way handlePacket drops the packet.
     */
    private boolean isSuccessful(GaiaPacket packet) {
        boolean success = false;
        if (packet.hasStatus()) {
            if (packet.getStatus() != GaiaStatus.StatusCode.SUCCESS) {
                log("Status " + packet.getStatus().toString() + " with the command " + packet.getCommand());
            }
            else {
                success = true;
            }
        }
        return success;
    }

    /**
     * Manage packet to retrieve information about the Bluetooth headset..
     */
    private void handlePacket(Message msg) {
        // Only packets that pass the status check and carry the same vendor id used for sending
        // (0xA55A) are decoded; all others do nothing.
        final GaiaPacket packet = (GaiaPacket)msg.obj;
        if (isSuccessful(packet)) {
            if (packet.getVendorId() == 0xA55A) {
                dispatchResponse(packet);
            } else {
                ignoreResponse(packet);
            }
        }
    }

    /**
     * Built from bytes 6 to 8 of a 0x00 packet, for example "1.4.3". It is null until such a
     * packet arrives, and isVersionAtLeast splits it on every call.
     */
    private String deviceVersion;

    /**
     * Compares the dot-separated numbers from left to right, and the first part that differs
     * decides. Device "1.4.2" against "1.4.3" gives false on the third part, while "1.5.0" against
     * "1.4.3" gives true on the second part. The loop runs over the device's parts and indexes the
     * required parts with the same position.
     */
    private boolean isVersionAtLeast(String version){
        boolean reached = false;
        String[] v1 = deviceVersion.split("\\.");  // version of device
        String[] v2 = version.split("\\.");  // required version

        for (int i = 0; i < v1.length; i++) {
            int a = Integer.parseInt(v1[i]);
            int b = Integer.parseInt(v2[i]);
            if (a > b) {
                reached = true;
                return reached;
            }
            if (b > a) {
                return reached;
            }
        }
        // equal versions also count as reached
        reached = true;
        return reached;
    }

    /**
     * Dispatch the responses and notifications received from the device.
     */
    private void dispatchResponse(GaiaPacket packet) {

        // Each case that leaves the switch with break falls through to the closing DeviceStateInfo
        // post. The only early returns are in case 0x01, and they skip that post.
        switch (packet.getCommand()) {
            case 0x00:
                int deviceType = packet.getInt(1);
                int firmwareVersion = packet.getInt(5);
                // Device bytes 1, 4 and 3 produce "1.4.3". Every later isVersionAtLeast check, in
                // this and other cases, compares against this string.
                deviceVersion = packet.getByte(6) + "." + packet.getByte(7) + "." + packet.getByte(8);

                int lot;
                // Payloads of 11 bytes or fewer carry no lot byte, so lot 1 is assumed.
                if (packet.getPayload().length-1 <= 10) {
                    lot = 1;
                } else {
                    lot = packet.getByte(11);
                }
                log("***** deviceVersion : " + deviceVersion);

                // DeviceVersion carries deviceType as arg1, firmwareVersion as arg2 and the boxed
                // lot as obj.
                handler.obtainMessage(GaiaMessageId.DeviceVersion.ordinal(), deviceType, firmwareVersion, lot).sendToTarget();

                // The cast to short keeps the sign of the two-byte value before handleToneVolume
                // scales it by 1/256. For example, 0xFF00 becomes -256 and reports -1.0.
                short toneVolume = (short)packet.getShort(9);
                handleToneVolume(toneVolume);

                // Byte 12 holds one bit per codec at its AudioCodec position, and SBC is not
                // reported. For example, 0x0A sets bits 1 and 3, giving AAC true, APTX false and
                // APTX_HD true.
                boolean[] supportedAudioCodec = new boolean[]{
                        ((packet.getByte(12) >> AudioCodec.indexOf(AudioCodec.AUDIO_CODEC_AAC)) & 0x01) == 1,
                        ((packet.getByte(12) >> AudioCodec.indexOf(AudioCodec.AUDIO_CODEC_APTX)) & 0x01) == 1,
                        ((packet.getByte(12) >> AudioCodec.indexOf(AudioCodec.AUDIO_CODEC_APTX_HD)) & 0x01) == 1
                };
                handler.obtainMessage(GaiaMessageId.AudioCodec.ordinal(), supportedAudioCodec).sendToTarget();

                // The auto-power flags, crossfeed level and loopback volume are read only when
                // payload length minus one exceeds 11.
                if (packet.getPayload().length-1 > 11) {
                    final AutoPowerMode autoPowerMode;
                    // Bit 7 is tested before bit 6, so it wins when both are set. For example,
                    // byte 0xC3 reports AutoPower_OFF_WHEN_CONNECTED, and its low nibble gives
                    // crossfeed level 3.
                    if ((packet.getByte(13) & 0x80) == 0x80)
                        autoPowerMode = AutoPowerMode.AutoPower_OFF_WHEN_CONNECTED;
                    else if ((packet.getByte(13) & 0x40) == 0x40)
                        autoPowerMode = AutoPowerMode.AutoPower_OFF_WHEN_DISCONNECTED;
                    else
                        autoPowerMode = AutoPowerMode.AutoPower_ON;
                    handler.obtainMessage(GaiaMessageId.SysAutoPowerMode.ordinal(), autoPowerMode).sendToTarget();

                    // The crossfeed level shares byte 13 with the power flags and occupies its low
                    // four bits (0 to 15).
                    int crossfeed_level = packet.getByte(13) & 0x0f;
                    handler.obtainMessage(GaiaMessageId.CrossfeedLevel.ordinal(), crossfeed_level).sendToTarget();
                    // The loopback volume uses the same 8.8 scale as the other volumes, via
                    // handleMicLoopbackVolume.
                    short loopbackVol = (short)packet.getShort(14);
                    handleMicLoopbackVolume(loopbackVol);
                }


                // Reaching this break means a DeviceStateInfo with command 0x00 is posted after
                // the version, tone and codec reports.
                break;


            // Which fields are decoded depends on the firmware version. Below 1.2.4 only the
            // buffer level and LED option go out. From 1.2.4, battery care and active codec are
            // added, and from 1.3.1 the trims. Only 1.4.0 or later reaches the break that posts
            // DeviceStateInfo.
            case 0x01:
                handler.obtainMessage(GaiaMessageId.AudioCodecBuffer.ordinal(), packet.getByte(1) & 0x0f).sendToTarget();
                handler.obtainMessage(GaiaMessageId.LEDOption.ordinal(), packet.getByte(2) & 0x0f).sendToTarget();
                if (isVersionAtLeast("1.2.4")) {
                    // The shift binds tighter than the mask, so this is (byte >> 7) & 1. Byte 3
                    // packs battery care in bit 7, reconnect in bit 6, HFP profile in bit 5, the
                    // older USB bits option in bit 4 and the active codec in the low nibble.
                    handler.obtainMessage(GaiaMessageId.BatteryCare.ordinal(), packet.getByte(3) >> 7 & 0x01).sendToTarget();
                    int activeCodec = packet.getByte(3) & 0x0f;
                    handler.obtainMessage(GaiaMessageId.ActiveCodec.ordinal(), activeCodec).sendToTarget();
                    if (isVersionAtLeast("1.3.1")) {
                        // Left and right trims are signed 8.8 values at offsets 4 and 6, in the
                        // order setVolTrim writes them. For example, 0xFE00 gives -2.0.
                        Float[] trims = {new Float((short) packet.getShort(4) / 256.0f), new Float((short) packet.getShort(6) / 256.0f)};
                        handler.obtainMessage(GaiaMessageId.trimVolume.ordinal(), trims).sendToTarget();
                        if (isVersionAtLeast("1.4.0")) {
                            boolean ReconnectOption = (packet.getByte(3) >> 6 & 0x01) == 1;
                            handler.obtainMessage(GaiaMessageId.ReconnectOption.ordinal(), ReconnectOption).sendToTarget();
                            int hfp_profile = packet.getByte(3) >> 5 & 0x01;
                            handler.obtainMessage(GaiaMessageId.HfpProfile.ordinal(), hfp_profile).sendToTarget();
                            // From 1.4.3 this branch posts nothing, because the USB bits option
                            // moves to byte 10, decoded below. Bit 4 of byte 3 is read only on
                            // older firmware.
                            if (isVersionAtLeast("1.4.3")) {

                            } else {
                                int usbBits = packet.getByte(3) >> 4 & 0x01;
                                handler.obtainMessage(GaiaMessageId.USBBitsOption.ordinal(), usbBits).sendToTarget();
                            }
                            // The volume limit is read with the same signed 8.8 scale that
                            // setVolLimit writes.
                            Float limit = new Float((short) packet.getShort(8) / 256.0f);
                            handler.obtainMessage(GaiaMessageId.volLimit.ordinal(), limit).sendToTarget();

                            if (isVersionAtLeast("1.4.3")) {
                                // Byte 10 carries a two-bit USB bits option in bits 1 and 2 and
                                // the sniff flag in bit 0. For example, 0x05 gives usbBits 2 and
                                // sniff 1.
                                int usbBits = packet.getByte(10) >> 1 & 0x03;
                                handler.obtainMessage(GaiaMessageId.USBBitsOption.ordinal(), usbBits).sendToTarget();
                                int sniffOption = packet.getByte(10) & 0x01;
                                handler.obtainMessage(GaiaMessageId.SniffOption.ordinal(), sniffOption).sendToTarget();
                            }
                            // The only exit from case 0x01 that continues to the DeviceStateInfo
                            // post.
                            break;
                        }
                        // older firmware: no DeviceStateInfo report
                        return;
                    }
                }
                // Firmware below 1.2.4 leaves here without posting DeviceStateInfo.
                return;

            // Two command codes carry the same two-entry device list layout.
            case 0x11:
            case 0x270:
                handleDeviceList(packet.getPayload());
                break;

            // Reply to requestDeviceState, a packed state snapshot. In byte 1, the low seven bits
            // are the battery level and bit 7 is the low-battery flag.
            case 0x10:
                handler.obtainMessage(GaiaMessageId.BatteryLevel.ordinal(), packet.getByte(1) & 0x7f).sendToTarget();
                // This layout carries no voltage, so a fixed 0 is posted.
                handler.obtainMessage(GaiaMessageId.BatteryVoltage.ordinal(), 0).sendToTarget();
                handler.obtainMessage(GaiaMessageId.BatteryLow.ordinal(), packet.getByte(1) >> 7).sendToTarget();
                // Byte 2 packs the DCT enable in bit 7, the oversample rate in bits 5 and 6, and
                // the DCT level in the low nibble.
                handler.obtainMessage(GaiaMessageId.DctEnable.ordinal(), packet.getByte(2) >> 7 & 0x01).sendToTarget();
                handler.obtainMessage(GaiaMessageId.OverSampleRate.ordinal(), packet.getByte(2) >> 5 & 0x03).sendToTarget();
                handler.obtainMessage(GaiaMessageId.DctLevel.ordinal(), packet.getByte(2) & 0x0f).sendToTarget();
                // ActiveCall carries bit 7 of byte 3 as arg1 and bits 5 and 6 as arg2. The same
                // byte holds the amp mode in bits 2 and 3 and the DAC filter in bits 0 and 1.
                handler.obtainMessage(GaiaMessageId.ActiveCall.ordinal(), packet.getByte(3) >> 7 & 0x01, packet.getByte(3) >> 5 & 0x03).sendToTarget();
                handler.obtainMessage(GaiaMessageId.DacAmpMode.ordinal(), packet.getByte(3) >> 2 & 0x03).sendToTarget();
                handler.obtainMessage(GaiaMessageId.DacFilter.ordinal(), packet.getByte(3) & 0x03).sendToTarget();
                // Byte 4 packs the input, the HD SRA flags, the frequency and the codec. For
                // example, 0x94 gives input 2, USB HD SRA on, BT off, frequency 1 and codec 0.
                handler.obtainMessage(GaiaMessageId.AudioIn.ordinal(), packet.getByte(4) >> 6 & 0x03).sendToTarget();
                // handleHdSraInfo takes USB first from bit 4, then BT from bit 5.
                handleHdSraInfo(packet.getByte(4) >> 4 & 0x01, packet.getByte(4) >> 5 & 0x01);
                handler.obtainMessage(GaiaMessageId.AudioFreq.ordinal(), packet.getByte(4) >> 2 & 0x03).sendToTarget();
                // Firmware 1.2.4 and later reports the active codec in the 0x01 reply, so this
                // two-bit field is used only below that version.
                if (!isVersionAtLeast("1.2.4")) {
                    handler.obtainMessage(GaiaMessageId.ActiveCodec.ordinal(), packet.getByte(4) & 0x03).sendToTarget();
                }

                // Byte 5 holds single-bit flags: system mute in bit 7, call mute in bit 6, charger
                // connected in bit 5, charging in bit 4, bits per sample in bit 3 and charger in
                // bit 0.
                handler.obtainMessage(GaiaMessageId.sysMute.ordinal(), packet.getByte(5) >> 7 & 0x01).sendToTarget();
                handler.obtainMessage(GaiaMessageId.callMute.ordinal(), packet.getByte(5) >> 6 & 0x01).sendToTarget();
                handler.obtainMessage(GaiaMessageId.ChargerConnected.ordinal(), packet.getByte(5) >> 5 & 0x01).sendToTarget();
                handler.obtainMessage(GaiaMessageId.Charging.ordinal(), packet.getByte(5) >> 4 & 0x01).sendToTarget();
                handler.obtainMessage(GaiaMessageId.AudioBitsPerSample.ordinal(), packet.getByte(5) >> 3 & 0x01).sendToTarget();
                handler.obtainMessage(GaiaMessageId.Charger.ordinal(), packet.getByte(5) & 0x01).sendToTarget();
                handler.obtainMessage(GaiaMessageId.AudioOut.ordinal(), packet.getByte(6)).sendToTarget();

                // System, call and USB volumes are consecutive signed 8.8 shorts starting at
                // offset 7.
                handleVolumeInfo((short)packet.getShort(7), (short)packet.getShort(9), (short)packet.getShort(11));
                // Same layout as setHfpMic writes: the mic volume in the low five bits and the
                // preamp flag in bit 7. HfpMic carries the preamp flag as arg1 and the volume as
                // arg2.
                int micVolume = packet.getByte(13) & 0x1F;
                int usePreamp = packet.getByte(13) >> 7 & 0x01;
                handler.obtainMessage(GaiaMessageId.HfpMic.ordinal(), usePreamp, micVolume).sendToTarget();

                // Bytes 14 and 15 carry the ambient flag byte and the ratio, which
                // handleAmbientInfo unpacks.
                int ambientInfo = packet.getByte(14);
                int ambientRatio = packet.getByte(15);
                handleAmbientInfo(ambientInfo,ambientRatio);
                break;

            case 0x20:
                handler.obtainMessage(GaiaMessageId.DctVersion.ordinal(), packet.getInt(1)).sendToTarget();
                break;

            case 0x22:
                // Single-setting replies pass byte 1 unmasked, unlike the packed fields in the
                // 0x10 report.
                handler.obtainMessage(GaiaMessageId.DctEnable.ordinal(), packet.getByte(1)).sendToTarget();
                break;

            case 0x40:
                handler.obtainMessage(GaiaMessageId.CrossfeedLevel.ordinal(), packet.getByte(1)).sendToTarget();
                break;

            case 0x41:
                handler.obtainMessage(GaiaMessageId.OverSampleRate.ordinal(), packet.getByte(1)).sendToTarget();
                break;

            case 0x42:
                handler.obtainMessage(GaiaMessageId.DacAmpMode.ordinal(), packet.getByte(1)).sendToTarget();
                break;

            case 0x43:
                handler.obtainMessage(GaiaMessageId.DacFilter.ordinal(), packet.getByte(1)).sendToTarget();
                break;

            case 0x50:
                handleGeqInfo(packet);
                break;

            case 0x60:
                handleLatencyReport(packet);
                break;

            // Reply to requestBatteryStatus; 0x200 shares the layout. The voltage is passed as
            // getShort returns it, without the signed cast used for volumes.
            case 0x70:
            case 0x200:
                handler.obtainMessage(GaiaMessageId.BatteryLevel.ordinal(), packet.getByte(1)).sendToTarget();
                handler.obtainMessage(GaiaMessageId.BatteryVoltage.ordinal(), packet.getShort(2)).sendToTarget();
                break;

            case 0x201:
                handler.obtainMessage(GaiaMessageId.BatteryLow.ordinal(), packet.getByte(1)).sendToTarget();
                break;

            case 0x202:
                handler.obtainMessage(GaiaMessageId.Charging.ordinal(), packet.getByte(1)).sendToTarget();
                break;

            // The input source, followed by the same three volumes as in 0x10, starting at offset
            // 2.
            case 0x220:
                handler.obtainMessage(GaiaMessageId.AudioIn.ordinal(), packet.getByte(1)).sendToTarget();
                handleVolumeInfo((short)packet.getShort(2), (short)packet.getShort(4), (short)packet.getShort(6));
                break;

            case 0x221:
                handler.obtainMessage(GaiaMessageId.AudioOut.ordinal(), packet.getByte(1)).sendToTarget();
                break;

            case 0x222:
                handleAudioTypeInfo(packet);
                break;

            case 0x230:
                handleVolumeInfo((short)packet.getShort(1), (short)packet.getShort(3), (short)packet.getShort(5));
                break;

            case 0x231:
                // In this notification system mute is bit 4 and call mute is bit 0. These
                // positions differ from byte 5 of the 0x10 report.
                handler.obtainMessage(GaiaMessageId.sysMute.ordinal(), packet.getByte(1) >> 4 & 0x01).sendToTarget();
                handler.obtainMessage(GaiaMessageId.callMute.ordinal(), packet.getByte(1) & 0x01).sendToTarget();
                break;

            case 0x232:
                int ambientInFo = packet.getByte(1);
                int ratio = packet.getByte(2);
                handleAmbientInfo(ambientInFo,ratio);
                break;

            case 0x240:
                // A bare event with no arguments.
                handler.obtainMessage(GaiaMessageId.VoiceActivation.ordinal()).sendToTarget();
                break;

            case 0x250:
                // Here arg1 is the low nibble and arg2 the high nibble. The 0x10 report instead
                // takes arg1 from bit 7 and arg2 from bits 5 and 6.
                handler.obtainMessage(GaiaMessageId.ActiveCall.ordinal(), packet.getByte(1) & 0x0f, packet.getByte(1) >> 4).sendToTarget();
                break;

            case 0x302:
                handler.obtainMessage(GaiaMessageId.AuthenConnecting.ordinal()).sendToTarget();
                break;

            case 0x303:
                // The short at offset 1 is posted as the object of AuthenConnected.
                handler.obtainMessage(GaiaMessageId.AuthenConnected.ordinal(), packet.getShort(1)).sendToTarget();
                break;

            case 0x304:
                handler.obtainMessage(GaiaMessageId.AuthenFail.ordinal()).sendToTarget();
                break;

            // Unknown commands post no specific report but still reach the DeviceStateInfo post
            // below.
            default:
                break;
        }

        // Tells the app which command was just decoded, after that command's specific reports have
        // been queued.
        handler.obtainMessage(GaiaMessageId.DeviceStateInfo.ordinal(), packet.getCommand()).sendToTarget();
    }

    /**
     * Packets from other vendors are ignored.
     *
     * @param packet ignored.
     */
    private void ignoreResponse(GaiaPacket packet) {
        // Nothing to do.
    }


    /**
     * Any non-zero bit counts as on. The array order is USB first, then BT.
     */
    private void handleHdSraInfo(int forUSB, int forBT) {
        log("deviceToHostResponseHdSra forUSB " + forUSB + " forBT " + forBT);
        final Boolean[] info = new Boolean[]{ (forUSB != 0), (forBT != 0)};
        handler.obtainMessage(GaiaMessageId.HdSra.ordinal(), info).sendToTarget();
    }

    /**
     * Reads exactly two fixed seven-byte entries starting at index 1, so the payload needs at
     * least 15 bytes. Each entry adds flags, NAP, UAP and LAP as Longs, for eight elements in all.
     * For example, bytes 01 12 34 56 78 9A BC give flags 1, NAP 0x1234, UAP 0x56 and LAP 0x789ABC.
     */
    private   void handleDeviceList(byte[] payload)
    {
        final List<Long> deviceList = new ArrayList<Long>();
        int idx = 1;
        for(int i=0; i<2; i++) {
            long linkFlags = payload[idx++] & 0xFF;

            // Java bytes are sign-extended when shifted, so the mask keeps only bits 8 to 15.
            // Without it, a high byte of 0x9A would turn nap negative.
            long nap = payload[idx++] << 8 & 0xFF00;
            nap |= payload[idx++] & 0xFF;

            long uap = payload[idx++] & 0xFF;
            // The shifted byte is sign-extended as well, so the next line masks it down to bits 16
            // to 23.
            long lap = payload[idx++] << 16;
            lap &= 0xFF0000;
            lap |= payload[idx++] << 8 & 0xFF00;
            lap |= payload[idx++] & 0xFF;

            deviceList.add(linkFlags);
            deviceList.add(nap);
            deviceList.add(uap);
            deviceList.add(lap);
        }
        handler.obtainMessage(GaiaMessageId.DeviceList.ordinal(), deviceList).sendToTarget();
    }

    /**
     * Each byte becomes two lowercase hex digits and a space, for example {0x0A, 0xFF} gives "0a
     * ff ". The 0xFF mask stops negative bytes from printing as eight digits.
     */
    String bytesToHex(byte[] in){
        final StringBuilder builder = new StringBuilder();
        for(byte b:in){
            builder.append(String.format("%02x ",b&0xFF));
        }
        return builder.toString();
    }

    /**
     * Fixed offsets: bytes 3 and 4 hold a 16-bit latency, bytes 5 to 7 and 8 to 10 hold 24-bit
     * unsigned fields, and bytes 11 to 13 hold a 24-bit signed rate, so the payload needs at least
     * 14 bytes.
     */
    private   void handleLatencyReport(GaiaPacket packet)
    {
        byte[] payload = packet.getPayload();
        log("deviceToHostResponseLatencyReportstResponseLatencyReport " + bytesToHex(payload));
        int latency = (payload[3] & 0xFF) << 8 | (payload[4] & 0xFF);
        int sec = (payload[5] & 0xFF) << 16 | ((payload[6] & 0xFF) << 8) | (payload[7]&0xFF);
        int mips = (payload[8] & 0xFF) << 16 | ((payload[9] & 0xFF) << 8) | (payload[10]&0xFF);
        // Shifting left by 8 and arithmetic right by 8 sign-extends the 24-bit value. For example,
        // FF FF FE becomes 0xFFFFFE00 and then -2.
        int rate = ((payload[11] & 0xFF) << 16 | (payload[12] & 0xFF) << 8 | (payload[13] & 0xFF)) << 8 >> 8;
        // The report array's order is fixed: byte 1, byte 2, latency, sec, mips, rate.
        int[] values = { packet.getByte(1), packet.getByte(2), latency, sec, mips, rate};
        handler.obtainMessage(GaiaMessageId.latencyReport.ordinal(), values).sendToTarget();
        log("deviceToHostResponseLatencyReportstResponseLatencyReport " + packet.getByte(1) + " estimated " + packet.getByte(2) + " latency " + latency + " sec " + sec + " mips " + mips + " rate " + rate);
    }

    /**
     * Bit 7 is enable, bit 6 preamp, bit 5 shortcut key and the low five bits the mic volume. The
     * posted array puts shortKey before preamp, so 0xA8 with ratio r gives {1, 1, 0, 8, r}.
     */
    private void handleAmbientInfo(int ambientInfo, int ambientRatio) {
        int enable = ambientInfo >> 7 & 0x01;
        int usePreamp = ambientInfo >> 6 & 0x01;
        int ambientShortKey = ambientInfo >> 5 & 0x01;
        int micVolume = ambientInfo & 0x1F;

        int[] values = { enable, ambientShortKey, usePreamp, micVolume, ambientRatio };
        log("deviceToHostNotificationAmbientInfo enable " + enable + " shortKey " + ambientShortKey + " preamp " + usePreamp+ " gain " + micVolume+ " ratio " + ambientRatio);
        handler.obtainMessage(GaiaMessageId.AmbientParam.ordinal(), values).sendToTarget();
    }

    /**
     * Four consecutive raw bytes, each posted as its own report in the order frequency, codec,
     * bits per sample, oversample rate.
     */
    private void handleAudioTypeInfo(GaiaPacket packet) {
        int audioFreq = packet.getByte(1);
        int activeCodec = packet.getByte(2);
        int bitsPerSample = packet.getByte(3);
        int overSampleRate = packet.getByte(4);
        handler.obtainMessage(GaiaMessageId.AudioFreq.ordinal(), audioFreq).sendToTarget();
        handler.obtainMessage(GaiaMessageId.ActiveCodec.ordinal(), activeCodec).sendToTarget();
        handler.obtainMessage(GaiaMessageId.AudioBitsPerSample.ordinal(), bitsPerSample).sendToTarget();
        handler.obtainMessage(GaiaMessageId.OverSampleRate.ordinal(), overSampleRate).sendToTarget();
    }

    /**
     * Volumes are signed 8.8 fixed point, the inverse of the ×256 in the setters. For example,
     * -1536 gives -6.0. The array order is system, call, USB.
     */
    private void handleVolumeInfo(short sys, short call, short usb) {
        Float[] volumes = {new Float(sys/256.0f), new Float(call/256.0f), new Float(usb/256.0f)};
        handler.obtainMessage(GaiaMessageId.Volume.ordinal(), volumes).sendToTarget();
    }

    /**
     * Same 8.8 scaling as handleVolumeInfo, posted as a single Float.
     */
    private void handleToneVolume(short volume) {
        Float volume_  =  new Float(volume/256.0f);
        handler.obtainMessage(GaiaMessageId.toneVolume.ordinal(), volume_).sendToTarget();
    }

    /**
     * Same 8.8 scaling, read from bytes 14 and 15 of a 0x00 packet.
     */
    private void handleMicLoopbackVolume(short volume) {
        Float volume_  =  new Float(volume/256.0f);
        handler.obtainMessage(GaiaMessageId.MicLoopbackVolume.ordinal(), volume_).sendToTarget();
        log("deviceToHostNotificationMicLoopbackVolume " + volume_);
    }

    /**
     * Byte 1 is the enable flag, byte 2 the preamp and bytes 3 to 12 ten band gains, all in
     * tenths, so 35 reads as 3.5. Headroom is read only from 1.4.0 and Q only from 1.4.3.
     */
    private void handleGeqInfo(GaiaPacket packet) {
        handler.obtainMessage(GaiaMessageId.GeqEnable.ordinal(), packet.getByte(1)).sendToTarget();
        Float preamp = (float)(packet.getByte(2) * 0.1);
        handler.obtainMessage(GaiaMessageId.GeqPreamp.ordinal(), preamp).sendToTarget();
        final Float[] equalizerParams = new Float[10];
        for (int i = 0; i < 10; i++) {
            float param = (float)(packet.getByte(i + 3) * 0.1);
            equalizerParams[i] = new Float(param);
        }

        handler.obtainMessage(GaiaMessageId.GeqParams.ordinal(), equalizerParams).sendToTarget();
        if (isVersionAtLeast("1.4.0")) {
            int min_headroom = packet.getByte(13);
            // The low nibble is the digital headroom index and bit 4 the analog flag, the same
            // layout setEqHeadroom writes.
            handler.obtainMessage(GaiaMessageId.EqHeadroom.ordinal(), min_headroom & 0x0F, min_headroom >> 4 & 0x01).sendToTarget();
            if (isVersionAtLeast("1.4.3")) {
                // Q is an unsigned big-endian pair; for example, 0x01 0x2C gives 300.
                int q =  (packet.getByte(14)&0xFF)<<8 | packet.getByte(15)&0xFF;
                handler.obtainMessage(GaiaMessageId.GeqQ.ordinal(), q).sendToTarget();
            }
        }
    }

    /**
     * Every outgoing packet uses vendor id 0xA55A, the only id handlePacket decodes on the way
     * back.
     */
    private void sendRequest(final int command) {
        transport.sendPacket(0xA55A, command);
    }

    /**
     * Sends one value as a char; Java's char cast keeps the low 16 bits of the caller's int.
     */
    private void sendCharValue(final int command, char value) {
        transport.sendPacket(0xA55A, command, value);
    }

    private void sendBooleanValue(final int command, boolean on) {
        transport.sendPacket(0xA55A, command, on);
    }

    private void sendBytes(final int command, final byte[]  bytes) {
        transport.sendPacket(0xA55A, command, bytes);
    }

    /**
     * Try to connect to the device.
     *
     * @param device
     *            that must be set with the unique identifier.
     */
    public void connect(BluetoothDevice device) {
        // Opens an SPP link; success or failure arrives later as a Connected, Disconnected or
        // Error report.
        transport.connect(device, DeviceState.TransportType.BT_SPP);
    }

    /**
     * Disconnect from the device.
     */
    public void disconnect() {
        transport.disconnect();
    }

    /**
     * Set the handler to report main operation's messages (GaiaMessageId).
     */
    public void setHandler(Handler handler) {
        // Takes effect for all later reports, including those for packets already queued on the
        // transport's handler.
        this.handler = handler;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Control Commands to the device.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void requestDeviceInfo() {
        log("deviceToHostCommandDeviceInfo_2");
        // Its reply is decoded in case 0x01, whose isVersionAtLeast calls read deviceVersion, so a
        // 0x00 packet must have been decoded before the reply arrives.
        sendRequest(0x01);
    }

    public void requestDeviceState() {
        log("deviceToHostCommandDeviceState");
        // The reply is the packed snapshot decoded in case 0x10.
        sendRequest(0x10);
    }


    public void requestDeviceList() {
        // The reply is the two-entry list parsed by handleDeviceList.
        sendRequest(0x11);
    }


    public void requestGeqParams() {
        log("deviceToHostCommandGeqParam");
        // The reply is decoded by handleGeqInfo.
        sendRequest(0x50);
    }


    public void requestBatteryStatus() {
        // The reply is decoded with 0x200 as battery level plus voltage.
        sendRequest(0x70);
    }

    public void setGeqEnable(Boolean value) {
        log("hostToDeviceCommandGeqEnable " + value);
        sendBooleanValue(0x141, value);
    }

    public void setGeqPreamp(float preamp) {
        log("hostToDeviceCommandGeqPreamp " + preamp);
        // The preamp is sent in tenths, so -3.5 becomes -35, packed into one byte, the scale
        // handleGeqInfo reads back.
        int v = (int)Math.round(preamp/0.1);
        byte[] buf = new byte[1];
        BitWriter.write(v, buf, 0, 1, false);
        sendBytes(0x142, buf);
    }

    public void setGeqGain(int position ,float gain) {
        log("hostToDeviceCommandGeqGain band " + position+ " gain " + gain);

        // A negative band index sends nothing.
        if (position >= 0) {
            int v = (int) Math.round(gain/0.1);

            // Two bytes: the band index, then the gain in tenths. For example, band 2 at 1.5 gives
            // {2, 15}.
            byte[] buf = new byte[2];
            BitWriter.write(position, buf, 0, 1, false);
            BitWriter.write(v, buf, 1, 1, false);
            sendBytes(0x143, buf);
        }
    }

    /**
     * gains must hold at least 11 entries; each is written in tenths to its own byte. Math.round
     * rounds half up, so -0.25 becomes -2.
     */
    public void setGeqGains(float[] gains) {
        final byte[] buffer = new byte[11] ;
        for (int i=0; i<11; i++) {
            log("hostToDeviceCommandGeqGains band " + i+ " gain " + gains[i]);

            int v = (int) Math.round(gains[i]/0.1);
            BitWriter.write(v, buffer, i, 1, false);
        }
        sendBytes(0x144, buffer);
    }

    public void setEqHeadroom(int digitalIdx, boolean analog) {
        // The analog flag is bit 4 and the digital index sits in the low bits, so index 3 with
        // analog gives 0x13. The index must stay below 16 or it reaches the flag bit.
        char value = (char)(((analog ? 1 : 0) << 4) | digitalIdx);
        sendCharValue(0x145, value);
    }

    public void setGeqQ(int q ) {
        final byte[] buffer = new byte[2] ;
        // Q goes out as two bytes, mirroring the two-byte Q at offsets 14 and 15 of the GEQ reply.
        BitWriter.write(q, buffer, 0, 2, false);
        sendBytes(0x146, buffer);
    }



    public void setDctLevel(int level)
    {
        log("hostToDeviceCommandDctLevel " + level);
        // The int is narrowed to char without range checks.
        sendCharValue(0x102, (char) level);
    }


    public void setVolume(Float volume)
    {
        // Signed 8.8 fixed point with a truncating cast. For example, -6.51 × 256 = -1666.56 sends
        // -1666. The short limits the volume to about -128 to +128.
        short v = (short)(volume * 256);
        byte[] value = new byte[2];
        BitWriter.write(v, value, 0, 2, false);
        log("hostToDeviceCommandVolume " + volume + " v : " + v);
        sendBytes(0x110, value);
    }


    public void setToneVolume(Float volume)
    {
        // Same 8.8 encoding as setVolume; handleToneVolume decodes it.
        short v = (short)(volume * 256);
        byte[] value = new byte[2];
        BitWriter.write(v, value, 0, 2, false);
        log("hostToDeviceCommandToneVolume " + volume+ " v : " + v);
        sendBytes(0x112, value);
    }

    public void setTonePlay(boolean play)
    {
        sendBooleanValue(0x113, play);
    }


    public void setMute(boolean mute)
    {
        log("hostToDeviceCommandMute " + mute);
        sendBooleanValue(0x111, mute);
    }


    public void setVolTrim(Float left, Float right)
    {
        log("hostToDeviceCommandVolTrim left : " + left + "  right : " + right);
        // Left goes in bytes 0 and 1 and right in bytes 2 and 3, the order the 0x01 decoder reads
        // as trimVolume.
        short l = (short)(left * 256);
        short r = (short)(right * 256);
        byte[] volr = new byte[4];
        BitWriter.write(l, volr, 0, 2, false);
        BitWriter.write(r, volr, 2, 2, false);
        sendBytes(0x114, volr);
    }

    public void setVolLimit(Float limit)
    {
        log("hostToDeviceCommandVolLimit " + limit);
        // The same 8.8 encoding the 0x01 decoder reads back from offset 8.
        short v = (short)(limit * 256);
        byte[] volr = new byte[2];
        BitWriter.write(v, volr, 0, 2, false);
        sendBytes(0x115,volr);
    }


    public void setCrossfeedLevel(int level)
    {
        log("hostToDeviceCommandCrossfeedLevel " + level);
        // Raw level, narrowed to char; the 0x00 report returns it as the low nibble of byte 13.
        sendCharValue(0x120, (char) level);
    }


    public void setOverSampleRate(int rate)
    {
        log("hostToDeviceCommandOverSampleRate " + rate);
        sendCharValue(0x121, (char) rate);
    }


    public void setDacFilter(int filter)
    {
        log("hostToDeviceCommandDacFilter " + filter);
        sendCharValue(0x123, (char) filter);
    }


    public void setBatteryNotiInterval(int interval )
    {
        log("hostToDeviceCommandBatteryLevelNotiInterval " + interval);
        byte[] value = new byte[2] ;
        // Sent as two bytes, with no range check on the interval.
        BitWriter.write(interval, value, 0, 2, false);
        sendBytes(0x130, value);
    }


    public void  setAudioOutputLock(boolean lock)
    {
        log("hostToDeviceCommandAudioOutputLock " + lock);
        sendBooleanValue(0x161, lock);
    }


    public void setAudioOutputMode(boolean isSingleEnded, boolean isHighPower)
    {
        log("hostToDeviceCommandAudioOutputMode isSingleEnded " + isSingleEnded
                + " isHighPower " + isHighPower );

        // Bit 0 marks single-ended. High power adds bit 6 when single-ended, otherwise bit 5. So
        // single-ended high power is 0x41, balanced high power 0x20 and balanced low power 0x00.
        int audioMode = (isSingleEnded) ? 1 : 0 ;

        if (isHighPower) {
            audioMode |= (isSingleEnded)? 0x40: 0x20;
        }

        char value = (char)audioMode;

        sendCharValue(0x160, value);
    }

    public void setAudioCodecs(boolean aac, boolean aptx, boolean aptxhd)
    {
        int audioCodecs = 0;
        // The SBC bit is always set. Bit positions match the mask decoded from byte 12 of a 0x00
        // packet, so aac with aptxhd gives 0x0B.
        audioCodecs |= 0x01 << AudioCodec.indexOf(AudioCodec.AUDIO_CODEC_SBC);
        if(aac)
            audioCodecs |= 0x01 << AudioCodec.indexOf(AudioCodec.AUDIO_CODEC_AAC);
        if(aptx)
            audioCodecs |= 0x01 << AudioCodec.indexOf(AudioCodec.AUDIO_CODEC_APTX);

        if(aptxhd)
            audioCodecs |= 0x01 << AudioCodec.indexOf(AudioCodec.AUDIO_CODEC_APTX_HD);
        char value = (char) audioCodecs;
        sendCharValue(0x162, value);
    }

    public void setAudioCodecBufferLevel(int codecBufferLevel) {
        log("hostToDeviceCommandAudioCodecBufferLevel level :  " + codecBufferLevel);
        char value = (char)codecBufferLevel;
        // Raw level; the 0x01 reply returns it as the low nibble of byte 1.
        sendCharValue(0x163, value);
    }

    public void setHfpMic(Boolean preamp, int micVolume) {
        log("hostToDeviceCommandHfpMic preamp " + preamp + " micVolume " + micVolume);
        // The volume is masked to five bits, so 40 becomes 8, and the preamp flag goes in bit 7.
        // For example, true with 20 gives 0x94, the layout decoded as HfpMic.
        char value = (char)(micVolume & 0x1F);

        value |= (((preamp ? 1 : 0) << 7) & 0x80);
        sendCharValue(0x170, value);
    }


    public void setHfpMicLoopbackVolume(Float volume)
    {
        // Same 8.8 encoding as the other volumes, decoded by handleMicLoopbackVolume.
        short v = (short)(volume * 256);
        byte[] value = new byte[2];
        BitWriter.write(v, value, 0, 2, false);
        log("hostToDeviceCommandHfpMicLoopbackVolume " + volume + " v : " + v);
        sendBytes(0x171, value);
    }

    public void setHfpProfileOption(int option)
    {
        log("hostToDeviceCommandHfpProfileOption " + option );
        char value = (char) option;
        sendCharValue(0x172, value);
    }

    public void setAmbientEnable(Boolean enable) {
        log("hostToDeviceCommandAmbientEnable " + enable);
        sendBooleanValue(0x180, enable);
    }

    public void setAmbientShortcutKey(Boolean use) {
        log("hostToDeviceCommandAmbientShortcutKey " + use);
        sendBooleanValue(0x183, use);
    }

    public void setAmbientMic(Boolean preamp, int micVolume) {
        log("hostToDeviceCommandAmbientMic preamp " + preamp + " micVolume " + micVolume);
        // Same mic byte layout as setHfpMic. Bits 5 and 6, which handleAmbientInfo reads as
        // shortcut and preamp, are set only through bit 7 here and setAmbientShortcutKey.
        char value = (char)(micVolume & 0x1F);
        value |= (((preamp ? 1 : 0) << 7) & 0x80);
        sendCharValue(0x181, value);
    }

    public void setAmbientRatio(int ratio) {
        log("hostToDeviceCommandAmbientRatio " + ratio);
        char value = (char)ratio;
        sendCharValue(0x182, value);
    }

    public void setLedOption(int ledOption)
    {
        log("hostToDeviceCommandLedOption " + ledOption);
        char value = (char) ledOption;
        sendCharValue(0x190, value);
    }

    public void setUsbBitsOption(int usbBitsOption)
    {
        log("hostToDeviceCommandUsbBitsOption " + usbBitsOption);
        char value = (char) usbBitsOption;
        sendCharValue(0x1A0, value);
    }

    public void setHdSra(Boolean forUSB, Boolean forBT)
    {
        log("hostToDeviceCommandHdSra USB " + forUSB + " BT " + forBT);
        // USB is bit 0 and BT is bit 1, so both on gives 0x03.
        int hdsra = (forUSB) ? 0x01 : 0x00;
        hdsra |= (forBT ? 0x01 << 1 : 0);
        char value = (char)hdsra;
        sendCharValue(0x125, value);
    }



    public void setPowerOff(boolean off)
    {
        // A boolean command with no other payload.
        sendBooleanValue(0x150, off);
    }


    public void setSysCharger(boolean enabled) {
        log("hostToDeviceCommandSysCharger Charger " + enabled);
        sendBooleanValue(0x151, enabled);
    }


    public void requestReboot()
    {
        // A bare request with no value.
        sendRequest(0x152);
    }

    public void setSysAutoPowerMode(int autoPowerMode)
    {
        log("hostToDeviceCommandSysAutoPowerMode " + autoPowerMode);
        // The raw mode number is sent as is; nothing here maps it from AutoPowerMode.
        char value = (char)autoPowerMode;
        sendCharValue(0x153, value);
    }

    public void requestFactoryReset() {
        // A bare request with no value.
        sendRequest(0x154);
    }

    public void setBatteryCare(Boolean use) {
        log("hostToDeviceCommandSysBatteryCare " + use);
        sendBooleanValue(0x157, use);
    }

    public void setReconnectOption(int option) {
        // Raw option narrowed to char; the 0x01 reply returns the setting as bit 6 of byte 3 on
        // firmware 1.4.0 and later.
        char value = (char)option;
        sendCharValue(0x158, value);
    }


    public void setDeviceOption(int option)
    {
        byte[] value = new byte[2] ;
        // The option is packed into two bytes.
        BitWriter.write(option, value, 0, 2, false);
        sendBytes(0x300, value);
    }

    public void cancelAuthentication() {
        // Authentication progress comes back as 0x302, 0x303 and 0x304, decoded as the Authen
        // reports.
        sendRequest(0x301);
    }

}
