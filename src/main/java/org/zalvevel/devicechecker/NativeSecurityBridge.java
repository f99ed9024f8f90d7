/*
 * Loads a native detection library once, asks it for a JSON security report, and rewrites that
 * report into a reduced, validated JSON object for callers in the package. buildSecurityReport
 * drives the sequence: it checks the load outcome, initializes the native side, fetches the report
 * and validates the per-detector execution ledger through readExecutionLedger. It then copies
 * alerts and advisories, mapping free-text evidence descriptions to fixed codes. Any structural
 * surprise throws an exception instead of returning a partial report, and DETECTOR_NAMES and
 * KNOWN_EVIDENCE_TYPES are the fixed vocabularies every check compares against.
 */
package org.zalvevel.devicechecker;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class NativeSecurityBridge {
	/**
	 * Set once by the static initializer. When it is false, buildSecurityReport throws on every
	 * call, so a missing library shows up per call rather than as a class-loading failure.
	 */
	private static final boolean NATIVE_LOADED;
	private static final String NATIVE_LOAD_ERROR;
	/**
	 * Evidence types outside this set are rewritten to OTHER before being reported, which keeps
	 * the output vocabulary fixed.
	 */
	private static final Set<String> KNOWN_EVIDENCE_TYPES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList(
					"UNKNOWN", "FILE", "DIRECTORY", "PROPERTY", "THREAD", "MODULE", "LIBRARY",
					"CLASS", "MAP", "MOUNT", "FD", "SOCKET", "PORT", "PROCESS", "SYMBOL", "MEMORY",
					"COMMAND", "SYSTEM", "PACKAGE", "ENVIRONMENT", "NETWORK")));

	static {
		// Load failures are caught so the class still initializes. Only the exception's simple
		// class name, such as UnsatisfiedLinkError, is kept for the later error message.
		boolean loaded = false;
		String error = "";
		try {
			System.loadLibrary("dc-security");
			loaded = true;
		} catch (UnsatisfiedLinkError | SecurityException exception) {
			error = exception.getClass().getSimpleName();
		}
		NATIVE_LOADED = loaded;
		NATIVE_LOAD_ERROR = error;
	}

	/**
	 * The native ledger must list exactly these six detectors, each once, and isComplete compares
	 * the completed count against this array's length.
	 */
	private static final String[] DETECTOR_NAMES = {
			"Root", "Emulator", "Frida", "Hook", "InlineHook", "Debugger"
	};

	static String[] getDetectorNames() { return DETECTOR_NAMES; }

	private static native boolean nativeInitialize(final Context context);

	private static native String nativeSecurityReport();

	/**
	 * Throws IllegalStateException for an unloaded library, failed initialization, an empty report
	 * or any shape violation, and JSONException for unparsable JSON or mistyped fields. The result
	 * is built fully before it is returned.
	 */
	static JSONObject buildSecurityReport(final Context context) throws JSONException {
		if (!NATIVE_LOADED) {
			throw new IllegalStateException("Native engine unavailable: " + NATIVE_LOAD_ERROR);
		}
		// Initialization runs on every call, before the report is requested, and receives the
		// application context rather than whatever context the caller passed.
		if (!nativeInitialize(context.getApplicationContext())) {
			throw new IllegalStateException("Native Android bridge initialization failed");
		}
		final String nativeReport = nativeSecurityReport();
		if (nativeReport == null || nativeReport.isEmpty()) {
			throw new IllegalStateException("Native detector report unavailable");
		}
		final JSONObject raw = new JSONObject(nativeReport);
		// The ledger is validated before the detections check, so a malformed ledger fails first
		// even when detections are also wrong.
		final DetectorLedger ledger = readExecutionLedger(raw);
		// At most one alert per configured detector. flags must be present because getLong below
		// reads it without a default.
		if (!raw.has("detections") || !raw.has("flags")
				|| raw.getJSONArray("detections").length() > DETECTOR_NAMES.length) {
			throw new IllegalStateException("Unexpected native security report");
		}
		final JSONObject out = new JSONObject();
		out.put("engine", "ACME_REUSED_NATIVE_SECURITY_V1");
		// The ledger holds exactly six distinct detectors, each in one of three states, so the
		// counts always sum to six and COMPLETED means all six completed. For example, five
		// COMPLETED and one NOT_RUN gives INCOMPLETE.
		out.put("state", ledger.isComplete() ? "COMPLETED" : "INCOMPLETE");
		out.put("detector_count_configured", DETECTOR_NAMES.length);
		out.put("detector_execution_contract_version", 1);
		out.put("detector_executions", ledger.entries);
		out.put("detector_count_completed", ledger.completedCount);
		out.put("detector_count_failed", ledger.failedCount);
		out.put("detector_count_not_run", ledger.notRunCount);
		// getLong throws JSONException if flags is not numeric, which aborts the whole report.
		out.put("flags", raw.getLong("flags"));
		out.put("overall_severity", raw.optString("overallSeverity", "UNKNOWN"));
		final JSONArray detections = new JSONArray();
		final JSONArray rawDetections = raw.getJSONArray("detections");
		for (int i = 0; i < rawDetections.length(); i++) {
			final JSONObject rawDetection = rawDetections.getJSONObject(i);
			final String name = rawDetection.optString("detector", "");
			// An alert from any detector outside the six names rejects the whole report rather
			// than being dropped; the advisory loop below skips unknown detectors instead.
			if (!"Root".equals(name) && !"Frida".equals(name) && !"Hook".equals(name)
					&& !"InlineHook".equals(name) && !"Debugger".equals(name)
					&& !"Emulator".equals(name)) {
				throw new IllegalStateException("Unknown native detector");
			}
			// Only detector, flag, severity, confidence and derived evidence summaries are copied.
			// Raw evidence descriptions and any other native fields do not reach the output.
			final JSONObject detection = new JSONObject();
			detection.put("detector", name);
			detection.put("flag", rawDetection.optLong("flag"));
			detection.put("severity", rawDetection.optString("severity", "UNKNOWN"));
			detection.put("confidence", rawDetection.optInt("confidence", 0));
			final JSONArray evidenceArray = rawDetection.optJSONArray("evidence");
			// Every alert must carry at least one evidence entry, and each entry must be a JSON
			// object, or the report is rejected.
			if (evidenceArray == null || evidenceArray.length() == 0) {
				throw new IllegalStateException("Native alert lacks evidence");
			}
			detection.put("evidence_count", evidenceArray.length());
			final JSONArray evidenceTypes = new JSONArray();
			final JSONArray rootKinds = new JSONArray();
			final JSONArray emulatorKinds = new JSONArray();
			final Set<String> seenTypes = new HashSet<>();
			final Set<String> seenKinds = new HashSet<>();
			for (int j = 0; j < evidenceArray.length(); j++) {
				final JSONObject evidence = evidenceArray.optJSONObject(j);
				if (evidence == null) throw new IllegalStateException("Invalid native evidence");
				String type = evidence.optString("type", "OTHER");
				// Types are deduplicated in first-seen order, with unknown values folded into
				// OTHER. For example, FILE, FILE, FOO yields ["FILE","OTHER"].
				if (!KNOWN_EVIDENCE_TYPES.contains(type)) type = "OTHER";
				if (seenTypes.add(type)) evidenceTypes.put(type);
				// Descriptions are matched as exact strings or fixed prefixes and suffixes, so a
				// change in native wording stops producing the kind. Unmatched descriptions add
				// nothing.
				if ("Emulator".equals(name)) {
					final String description = evidence.optString("description", "");
					final String kind;
					if ("Known emulator artifact".equals(description)) {
						kind = "EMULATOR_FILE";
					} else if (description.startsWith("Matched emulator library signature:")) {
						kind = "EMULATOR_LIBRARY";
					} else if (description.startsWith("Matched emulator mount signature:")) {
						kind = "EMULATOR_MOUNT";
					} else if (description.startsWith("CPU matches emulator signature:")) {
						kind = "EMULATOR_CPU";
					} else if (description.startsWith("Sensor vendor matches emulator:")) {
						kind = "EMULATOR_SENSOR_VENDOR";
					} else if (description.endsWith("(specific emulator value)")) {
						kind = "EMULATOR_PROPERTY";
					} else {
						kind = "";
					}
					if (!kind.isEmpty() && seenKinds.add(kind)) emulatorKinds.put(kind);
				}
				// Only one mapping branch runs per alert, since an alert has a single detector
				// name, so the shared seenKinds never mixes Root and Emulator codes.
				if ("Root".equals(name)) {
					final String description = evidence.optString("description", "");
					final String kind;
					if ("su binary".equals(description)) {
						kind = "SU_BINARY";
					} else if ("Magisk artifact".equals(description)) {
						kind = "MAGISK_ARTIFACT";
					} else if ("System partition mounted read-write".equals(description)) {
						kind = "WRITABLE_SYSTEM_MOUNT";
					} else if ("Known root management package".equals(description)) {
						kind = "ROOT_RELATED_PACKAGE";
					} else if ("Debuggable build".equals(description)) {
						kind = "DEBUGGABLE_BUILD";
					} else if ("Secure mode disabled".equals(description)) {
						kind = "SECURE_MODE_DISABLED";
					} else if ("Bootloader unlocked".equals(description)) {
						kind = "BOOTLOADER_UNLOCKED";
					} else {
						kind = "";
					}
					if (!kind.isEmpty() && seenKinds.add(kind)) rootKinds.put(kind);
				}
			}
			detection.put("evidence_types", evidenceTypes);
			// Detectors other than Root and Emulator get no evidence_kinds key at all, not an
			// empty array.
			if ("Root".equals(name)) detection.put("evidence_kinds", rootKinds);
			if ("Emulator".equals(name)) detection.put("evidence_kinds", emulatorKinds);
			detections.put(detection);
		}
		out.put("alerts", detections);
		final JSONArray advisories = new JSONArray();
		// Advisories are optional; a missing array yields an empty advisories list in the output.
		final JSONArray rawAdvisories = raw.optJSONArray("advisories");
		if (rawAdvisories != null) {
			if (rawAdvisories.length() > 6) {
				throw new IllegalStateException("Too many native observations");
			}
			for (int i = 0; i < rawAdvisories.length(); i++) {
				final JSONObject rawAdvisory = rawAdvisories.getJSONObject(i);
				final String name = rawAdvisory.optString("detector", "");
				// Advisories from detectors other than Emulator and Root are skipped silently,
				// unlike alerts.
				if (!"Emulator".equals(name) && !"Root".equals(name)) continue;
				// A nonzero flag rejects the whole report, keeping flagged findings out of the
				// inconclusive list.
				if (rawAdvisory.optLong("flag", 0) != 0) {
					throw new IllegalStateException("Flagged observation in advisory list");
				}
				final JSONArray evidence = rawAdvisory.optJSONArray("evidence");
				// Evidence must hold 1 to 100 entries. Unlike alerts, a non-object entry fails
				// through getJSONObject with a JSONException.
				if (evidence == null || evidence.length() == 0 || evidence.length() > 100) {
					throw new IllegalStateException("Invalid native advisory evidence");
				}
				final JSONObject advisory = new JSONObject();
				advisory.put("detector", name);
				advisory.put("classification", "INCONCLUSIVE_OBSERVATION");
				advisory.put("evidence_count", evidence.length());
				final JSONArray evidenceTypes = new JSONArray();
				final JSONArray evidenceKinds = new JSONArray();
				final Set<String> seenTypes = new HashSet<>();
				final Set<String> seenKinds = new HashSet<>();
				for (int j = 0; j < evidence.length(); j++) {
					final JSONObject evidenceItem = evidence.getJSONObject(j);
					// A missing type defaults to UNKNOWN here, which is in the known set, whereas
					// in alerts a missing type becomes OTHER.
					String type = evidenceItem.optString("type", "UNKNOWN");
					if (!KNOWN_EVIDENCE_TYPES.contains(type)) type = "OTHER";
					if (seenTypes.add(type)) evidenceTypes.put(type);
					final String description = evidenceItem.optString("description", "");
					String kind = "";
					if ("Root".equals(name)) {
						if ("Debuggable build".equals(description)) {
							kind = "DEBUGGABLE_BUILD_ONLY";
						} else if ("Secure mode disabled".equals(description)) {
							kind = "SECURE_MODE_DISABLED_ONLY";
						} else if ("Bootloader unlocked".equals(description)) {
							kind = "BOOTLOADER_UNLOCKED_ONLY";
						} else if ("Root-associated app installed (not root proof)".equals(description)) {
							kind = "ROOT_ASSOCIATED_APP_ONLY";
						} else if ("Temporary su-named file".equals(description)) {
							kind = "TEMPORARY_SU_FILE_ONLY";
						}
					}
					// These prefix checks run for both Root and Emulator advisories, and a match
					// replaces any Root kind chosen above.
					if (description.startsWith("Matched emulator library signature:")) {
						kind = "EMULATOR_LIBRARY_NAME_AMBIGUOUS";
					} else if (description.startsWith("Matched emulator mount signature:")) {
						kind = "EMULATOR_MOUNT_TEXT_AMBIGUOUS";
					} else if (description.startsWith("Sensor vendor matches emulator:")) {
						kind = "EMULATOR_SENSOR_VENDOR_AMBIGUOUS";
					}
					// Kinds are deduplicated in first-seen order. Descriptions that match no rule
					// contribute nothing, so evidence_kinds can be empty while evidence_count is
					// positive.
					if (!kind.isEmpty() && seenKinds.add(kind)) evidenceKinds.put(kind);
				}
				advisory.put("evidence_types", evidenceTypes);
				advisory.put("evidence_kinds", evidenceKinds);
				advisories.put(advisory);
			}
		}
		out.put("advisories", advisories);
		out.put("assessment_note",
				"Native detections are heuristic; confidence is not a probability of root or emulation.");
		return out;
	}

	/**
	 * Summarizes the native execution records: entries keeps only detector and state per record,
	 * and the counters tally each state.
	 */
	static final class DetectorLedger {
		final JSONArray entries;
		final int completedCount;
		final int failedCount;
		final int notRunCount;

		boolean isComplete() {
			return completedCount == NativeSecurityBridge.getDetectorNames().length
					&& failedCount == 0 && notRunCount == 0;
		}

		DetectorLedger(
				final JSONArray entries,
				final int completedCount,
				final int failedCount,
				final int notRunCount) {
			this.entries = entries;
			this.completedCount = completedCount;
			this.failedCount = failedCount;
			this.notRunCount = notRunCount;
		}
	}

	/**
	 * Rejects the ledger unless it has exactly one record for each name in DETECTOR_NAMES, in any
	 * order, each with state COMPLETED, FAILED or NOT_RUN. For example, two Root records or a
	 * state of SKIPPED throws IllegalStateException.
	 */
	static DetectorLedger readExecutionLedger(final JSONObject raw) throws JSONException {
		final JSONArray executions = raw.optJSONArray("detector_executions");
		if (executions == null || executions.length() != DETECTOR_NAMES.length) {
			throw new IllegalStateException("Invalid native execution ledger length");
		}
		final boolean[] seen = new boolean[DETECTOR_NAMES.length];
		final JSONArray entries = new JSONArray();
		int completed = 0;
		int failed = 0;
		int notRun = 0;
		for (int i = 0; i < executions.length(); i++) {
			final JSONObject source = executions.optJSONObject(i);
			if (source == null) {
				throw new IllegalStateException("Invalid detector execution record");
			}
			final String name = source.optString("detector", "");
			final String state = source.optString("state", "");
			int index = -1;
			// A linear lookup maps the name to its DETECTOR_NAMES slot; an empty or unknown name
			// leaves index at -1.
			for (int j = 0; j < DETECTOR_NAMES.length; j++) {
				if (DETECTOR_NAMES[j].equals(name)) {
					index = j;
					break;
				}
			}
			if (index < 0 || seen[index]) {
				throw new IllegalStateException("Duplicate or unknown native detector");
			}
			seen[index] = true;
			if ("COMPLETED".equals(state)) completed++;
			else if ("FAILED".equals(state)) failed++;
			else if ("NOT_RUN".equals(state)) notRun++;
			else {
				throw new IllegalStateException("Invalid native detector execution state");
			}
			final JSONObject entry = new JSONObject();
			entry.put("detector", name);
			entry.put("state", state);
			entries.put(entry);
		}
		// With the length fixed at six and duplicates rejected, every slot is already marked by
		// this point; the loop confirms that every detector appeared.
		for (final boolean value : seen) {
			if (!value) throw new IllegalStateException("Missing native detector execution");
		}
		return new DetectorLedger(entries, completed, failed, notRun);
	}
}
