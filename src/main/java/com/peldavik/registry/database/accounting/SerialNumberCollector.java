/*
 * Visits encrypted-key records and gathers serial numbers parsed from their record keys into a set
 * the caller supplies. A positive device id restricts it to keys that name that id.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.KEYSTORE;
import com.google.protobuf.Message;
import com.peldavik.proto.KEYSTORE.EncryptedKey;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Set;

class SerialNumberCollector implements RecordVisitor<Message> {
	final SerialNumberLookup owner;
	final long deviceIdFilter;
	final Set matchedSerials;
	
	SerialNumberCollector(SerialNumberLookup lookup, long deviceId, Set result) {
		this.owner = lookup;
		this.deviceIdFilter = deviceId;
		this.matchedSerials = result;
	}
	
    @Override
    public boolean visit(String key, Message msg) {
    	return collectSerial(key, (KEYSTORE.EncryptedKey) msg);
    }
	
    public boolean collectSerial(String key, KEYSTORE.EncryptedKey value) {
    	// Keys are expected as three dot-separated parts, serial second and device id third, so
    	// "x.ABC1.42" gives serial ABC1 and id 42. A filter of zero or less collects every serial,
    	// and only a positive filter parses the id.
    	String[] parts = key.split("\\.");
    	assert(parts.length == 3);
    	
    	String serial = parts[1];
    	// optional filter
    	if (deviceIdFilter > 0) { 
    		long deviceId = Long.parseLong(parts[2]);
    		if (deviceId == deviceIdFilter) {
    			matchedSerials.add(serial);
    		}
    	} else {
    		matchedSerials.add(serial);
    	}
    	return false;
    }
}
