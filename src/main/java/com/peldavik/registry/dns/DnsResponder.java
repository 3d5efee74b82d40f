/*
 * Decodes each received UDP packet as a DNS message, builds an answer from the zone held at that
 * moment, and sends it back to the sender limited to 512 bytes. The constructor registers the
 * responder with the server, and setZone may replace the zone at any time from another thread.
 * answer looks up records only for standard queries of A, AAAA, NS and SOA; other types get an
 * empty answer or NXDOMAIN depending on whether the name is known.
 */
package com.peldavik.registry.dns;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.PacketHandler;
import com.peldavik.foundation.pbrpc.ping.UdpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Answers the DNS queries the UDP server receives from the current zone. Until the first zone is
 * set, every query is answered with SERVFAIL.
 */
class DnsResponder implements PacketHandler {
    /** Largest plain DNS answer over UDP; longer answers are truncated (TC flag set). */
    private static final int MAX_UDP_ANSWER_BYTES = 512;

    private final UdpServer server;
    /**
     * Volatile so a zone set from another thread is seen by the packet handler without locking.
     */
    private volatile Zone zone;

    DnsResponder(UdpServer server) {
        this.server = server;
        server.setHandler(this);
    }

    void setZone(Zone zone) {
        this.zone = zone;
    }

    @Override
    public void handlePacket(ByteBuffer packet, InetSocketAddress sender) {
        byte[] data = new byte[packet.remaining()];
        packet.get(data);
        Message query;
        try {
            query = new Message(data);
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "DNS: dropping unparsable packet from %s: %s", sender, ex);
            return;
        }
        // Messages with QR set are responses and get no reply, and neither do queries without a
        // question.
        if (query.getHeader().getFlag(Flags.QR) || query.getQuestion() == null) {
            return;
        }
        Message response = answer(query);
        server.send(ByteBuffer.wrap(response.toWire(MAX_UDP_ANSWER_BYTES)), sender);
    }

    Message answer(Message query) {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        Record question = query.getQuestion();
        response.addRecord(question, Section.QUESTION);

        // Read once so every lookup of one answer uses the same zone even if setZone runs
        // meanwhile.
        Zone current = zone;
        // The opcode is checked first, so a non-QUERY message gets NOTIMP even before any zone is
        // set.
        if (query.getHeader().getOpcode() != Opcode.QUERY) {
            response.getHeader().setRcode(Rcode.NOTIMP);
            return response;
        }
        if (current == null) {
            response.getHeader().setRcode(Rcode.SERVFAIL);
            return response;
        }
        response.getHeader().setFlag(Flags.AA);

        Name name = question.getName();
        List records;
        switch (question.getType()) {
            case Type.A:
                records = current.lookupA(name);
                break;
            case Type.AAAA:
                records = current.lookupAaaa(name);
                break;
            case Type.NS:
                records = current.lookupNs(name);
                break;
            case Type.SOA:
                records = current.lookupSoa(name);
                break;
            default:
                records = null;
                break;
        }
        // Lookups report a missing record set as null, and types outside the switch also arrive
        // here with null: an MX query for a name with A records gets NOERROR and no answers, while
        // the same query for an unknown name gets NXDOMAIN.
        if (records == null) {
            // A name of the zone without records of the asked type gets an empty answer.
            boolean known = current.lookupA(name) != null || current.lookupSoa(name) != null;
            if (!known) {
                response.getHeader().setRcode(Rcode.NXDOMAIN);
            }
            return response;
        }
        for (Record record : (List<Record>) records) {
            response.addRecord(record, Section.ANSWER);
        }
        return response;
    }
}
