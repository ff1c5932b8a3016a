package com.elvalio.itelmobiledialer.signalling;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The dialer's configuration: the switch, media and billing addresses and the sign-up numbers
 * from settings.properties, and the media options with their defaults.
 */
public final class StunInfo {
    public String switchHost = "127.0.0.1";
    public int switchPort = 5060;
    public String mediaHost = "127.0.0.1";
    public int mediaPort = 5070;
    public String billingUrl = "http://127.0.0.1:8080";
    public List<String> signupNumbers = new ArrayList<>();

    public boolean IM = false;
    public boolean useTCPforSignaling = false;
    public boolean useTCPforRTP = false;
    public boolean useTLSforRTP = false;
    public int enableSocialBypass = 0;
    public int socialMediaSocketCount = 4;
    public int socialPacketSendingLimit = 50;
    public int byteSaver = 0;
    public int useXorRTP = 0;
    public int duplicateOutgoingPacket = 0;
    public int useOneByteSequence = 0;
    public boolean randomOutgoingPacket = false;
    public int jitterBufferLength = 5;
    public double orgVoiceGain = 1;
    public int OUTGOING_FRAME_PER_PACKET = 2;
    /** Bytes of the switch's own header before the RTP packet. */
    public int rtpHeaderLength = 0;

    static StunInfo load() {
        StunInfo info = new StunInfo();
        Properties settings = new Properties();
        try (InputStream in = StunInfo.class.getResourceAsStream("/settings.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.switchHost = settings.getProperty("switch.host", info.switchHost);
        info.switchPort = Integer.parseInt(settings.getProperty("switch.port", "" + info.switchPort));
        info.mediaHost = settings.getProperty("media.host", info.mediaHost);
        info.mediaPort = Integer.parseInt(settings.getProperty("media.port", "" + info.mediaPort));
        info.billingUrl = settings.getProperty("billing.url", info.billingUrl);
        String numbers = settings.getProperty("signup.numbers", "").trim();
        if (numbers.length() > 0) {
            info.signupNumbers.addAll(Arrays.asList(numbers.split("\\s*,\\s*")));
        }
        info.IM = Boolean.parseBoolean(settings.getProperty("im", "false"));
        info.useTCPforSignaling = Boolean.parseBoolean(settings.getProperty("useTCPforSignaling", "false"));
        info.useTLSforRTP = Boolean.parseBoolean(settings.getProperty("useTLSforRTP", "false"));
        info.enableSocialBypass = Integer.parseInt(settings.getProperty("enableSocialBypass", "0"));
        return info;
    }

    public int getRtpHeaderLength() {
        return rtpHeaderLength;
    }

    public InetSocketAddress getSwitchAddress() {
        return new InetSocketAddress(switchHost, switchPort);
    }

    public InetSocketAddress getMediaServerAddress() {
        return new InetSocketAddress(mediaHost, mediaPort);
    }
}
