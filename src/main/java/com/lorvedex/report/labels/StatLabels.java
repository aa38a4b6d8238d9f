/*
 * Maps an index from 0 to 7 onto the matching label field of CPU usage entries from two message
 * families. The common.messages entries are read through explicit getters, and the config.messages
 * entries through protobuf field lookup by name. Other indexes make the switch-based getters
 * return null.
 */
package com.lorvedex.report.labels;

import com.lorvedex.common.messages.CpuUsageMessage;
import com.lorvedex.common.messages.ProcessCpuUsageMessage;

public class StatLabels {

	@SuppressWarnings("incomplete-switch")
	public static String getLabel(ProcessCpuUsageMessage.Entry usage, int type) {
		switch (type) {
		case 0:
			return usage.getLabel0();
		case 1:
			return usage.getLabel1();
		case 2:
			return usage.getLabel2();
		case 3:
			return usage.getLabel3();
		case 4:
			return usage.getLabel4();
		case 5:
			return usage.getLabel5();
		case 6:
			return usage.getLabel6();
		case 7:
			return usage.getLabel7();
		}

		return null;
	}

	@SuppressWarnings("incomplete-switch")
	public static String getLabel(CpuUsageMessage.Entry usage, int type) {

		switch(type){
		case 0:
			return usage.getLabel0();
		case 1:
			return usage.getLabel1();
		case 2:
			return usage.getLabel2();
		case 3:
			return usage.getLabel3();
		case 4:
			return usage.getLabel4();
		case 5:
			return usage.getLabel5();
		case 6:
			return usage.getLabel6();
		case 7:
			return usage.getLabel7();
		}
		return null;
	}

	// label0..7 of a config.messages CPU entry, like getLabel; null for other indexes
	public static String cpuLabel(com.lorvedex.config.messages.CpuUsageMessage.Entry usage, int type) {
		return label(usage, type);
	}

	/**
	 * Same lookup as cpuLabel, for process-level entries.
	 */
	public static String processCpuLabel(com.lorvedex.config.messages.ProcessCpuUsageMessage.Entry usage, int type) {
		return label(usage, type);
	}

	private static String label(com.google.protobuf.Message usage, int type) {
		// Looks up the field named "label" followed by the index, so type 3 finds label3; a
		// missing field gives null, and otherwise the value is cast to String.
		com.google.protobuf.Descriptors.FieldDescriptor field = usage.getDescriptorForType().findFieldByName("label" + type);
		return field == null ? null : (String) usage.getField(field);
	}
}
