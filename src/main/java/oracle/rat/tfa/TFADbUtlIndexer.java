/*
 * Reads a file of JSON records and adds each one to a search index through TFADbUtlHelper, one
 * record at a time. Host, OS package, OS parameter and patch records are skipped when a matching
 * entry already exists. Disk, network and instance records also create or refresh a
 * "server_resource" entry and walk a score chain. After the last record is indexed, a
 * "processed_data_type" marker is written for that record's data type and host. The shared
 * IndexGlobals.dataIndexer is created on first use and reopened when its writer is closed.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class TFADbUtlIndexer {

	/**
	 * Package-private and empty; all work is done by the static method.
	 */
	TFADbUtlIndexer() {

	}

	/**
	 * Returns true only when every record was indexed or skipped as already present. Returns false
	 * for a missing path, a directory, an invalid record, a failed index call or any exception.
	 * Records indexed before a failure stay in the index.
	 */
	public static boolean indexJSON(String jsonFile) {
		String resourceName = "";
		String hostname = "";
		String timestamp = "";
		boolean isCategory = false;
		Output.printTrace("TFADbUtlIndexer about to index the json file : " + jsonFile, 3);
		try {
			HashMap<String, String> jsonFields = null;
			File file = new File(jsonFile);
			if ((file != null) && file.exists() && !file.isDirectory()) {
				List<String> listOfJsons = JSONUtil.jsonFileToList(jsonFile);
				int ii;
				for (ii = 0; ii < listOfJsons.size(); ii++) {
					String json = listOfJsons.get(ii);
					// Drops a space that follows any double quote, so a value written as " server"
					// becomes "server". The containsValue checks below compare whole values
					// exactly and need this.
					json = json.replaceAll("\" ", "\"");
					boolean indexFields = true;
					if (JSONUtil.isJSONValid(json)) {
						jsonFields = JSONUtil.getJSONFields(json);
					} else {
						Output.printTrace("TFADbUtlIndexer, not a valid json record : " + json, 3);
						// Stops at the first invalid record, so later records in the file are
						// never read.
						return false;
					}
					// the last record decides which data type is recorded as processed
					if (ii == (listOfJsons.size() - 1)) {
						// These three values come only from the last record. isCategory becomes
						// true only when all three are present and non-empty.
						resourceName = jsonFields.get("data_type");
						hostname = jsonFields.get("hostname");
						timestamp = jsonFields.get("timestamp");
						if (resourceName != null && resourceName.length() > 0 && hostname != null
								&& hostname.length() > 0 && timestamp != null && timestamp.length() > 0) {
							isCategory = true;
						}
					}

					for (String key : jsonFields.keySet()) {
						Output.printTrace("TFADbUtlIndexer entry : " + key + " " + jsonFields.get(key), 3);
					}

					// containsValue tests every field's value, not just data_type. If several of
					// these names appear as values, the first branch in the order below wins.
					if (jsonFields.containsValue("server") || jsonFields.containsValue("server_ospackages")
							|| jsonFields.containsValue("server_osparameter")
							|| jsonFields.containsValue("product_patch")) {
						String dataType = "";
						String entryName = "";
						HashMap<String, String> docFields = new HashMap<String, String>();
						if (jsonFields.containsValue("server")) {
							dataType = "server";
							entryName = jsonFields.get("hostname");
							docFields.put("domainname", jsonFields.get("domainname"));
							docFields.put("osname", jsonFields.get("osname"));
							docFields.put("osversion", jsonFields.get("osversion"));
						} else if (jsonFields.containsValue("server_ospackages")) {
							dataType = "server_ospackages";
							entryName = jsonFields.get("package");
							docFields.put("package", entryName);
						} else if (jsonFields.containsValue("server_osparameter")) {
							dataType = "server_osparameter";
							entryName = jsonFields.get("name");
							docFields.put("name", entryName);
							String val = jsonFields.get("value");
							// If the record has no "value" field, trim throws; the outer catch
							// then makes the method return false.
							val = val.trim();
							docFields.put("value", val);
						} else if (jsonFields.containsValue("product_patch")) {
							dataType = "product_patch";
							entryName = jsonFields.get("patch_number");
							entryName = entryName.trim();
							docFields.put("patch_number", entryName);
						}

						docFields.put("data_type", dataType);
						docFields.put("hostname", jsonFields.get("hostname"));
						// A match on data_type, hostname and the type's key field marks the record
						// as a duplicate, so it is not indexed at the end of the loop.
						if (TFADbUtlHelper.existsIndexEntry(docFields)) {
							indexFields = false;
							Output.printTrace("TFADbUtlIndexer index entry found for " + dataType + " : " + entryName,
									3);

							if (jsonFields.containsValue("server_osparameter")) {
								String val = jsonFields.get("value").trim();
								jsonFields.put("previous_value", val);
							}

						} else {
							if (jsonFields.containsValue("server_osparameter")) {
								// The lookup runs with an empty value. The first result's value is
								// copied into previous_value, and the text "null" is stored when
								// there is no result or reading it fails.
								docFields.put("value", "");
								List<HashMap<String, String>> results = TFADbUtlHelper.getIndexEntry(docFields, true, 1);
								if (results != null) {
									try {
										String val = results.get(0).get("value").trim();
										jsonFields.put("previous_value", val);
									} catch (Exception e) {
										jsonFields.put("previous_value", "null");
									}

								} else {
									jsonFields.put("previous_value", "null");
								}
							}
						}

					}

					// Each resource type is tracked by one key field: filesystem, interface,
					// db_unique_name for both instance kinds, or oracle_sid.
					if (jsonFields.containsValue("server_disk") || jsonFields.containsValue("server_network")
							|| jsonFields.containsValue("db_instance") || jsonFields.containsValue("asm_instance")
							|| jsonFields.containsValue("mgmtdb_instance")

					) {

						String keyname = "";
						String data_Type_proc = "server_resource";
						String resource_data_type = jsonFields.get("data_type");
						if (jsonFields.containsValue("server_disk")) {
							keyname = "filesystem";
						} else if (jsonFields.containsValue("server_network")) {
							keyname = "interface";
						} else if (jsonFields.containsValue("db_instance")
								|| jsonFields.containsValue("mgmtdb_instance")) {
							keyname = "db_unique_name";
						} else if (jsonFields.containsValue("asm_instance")) {
							keyname = "oracle_sid";
						}

						HashMap<String, String> queryFields = new HashMap<String, String>();
						HashMap<String, String> docFields = new HashMap<String, String>();
						queryFields.put("data_type", data_Type_proc);
						queryFields.put("resource_data_type", resource_data_type);
						queryFields.put("hostname", jsonFields.get("hostname"));
						queryFields.put("keyname", keyname);
						queryFields.put("keyvalue", jsonFields.get(keyname));
						Output.printTrace("TFADbUtlIndexer queryFields : " + queryFields.entrySet(), 3);
						boolean existsStatus = false;
						boolean existsUnavailable = false;
						// The same query map is reused with only the status changed. Enabled or
						// disabled counts as existing. An unavailable entry is deleted and
						// remembered, so the new entry gets the "insert_re" hint.
						queryFields.put("status", "enabled");
						if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
							existsStatus = true;
						}
						queryFields.put("status", "disabled");
						if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
							existsStatus = true;
						}
						queryFields.put("status", "unavailable");
						if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
							existsUnavailable = true;
							TFADbUtlHelper.deleteDocument(queryFields);
							Output.printTrace("TFADbUtlIndexer deleted unavailable entry as resource is now re enabled, keyname: "
									+ jsonFields.get(keyname), 3);
						}

						// When the resource already exists, no server_resource entry is added. The
						// record itself is still indexed below, because indexFields stays true.
						if (existsStatus) {
							Output.printTrace("TFADbUtlIndexer index entry found for " + jsonFields.get(keyname), 3);
						} else {

							Output.printTrace(
									"TFADbUtlIndexer index entry does not exists for " + jsonFields.get(keyname), 3);
							docFields.put("data_type", data_Type_proc);
							docFields.put("resource_data_type", resource_data_type);
							docFields.put("hostname", jsonFields.get("hostname"));
							docFields.put("keyname", keyname);
							docFields.put("keyvalue", jsonFields.get(keyname));
							docFields.put("status", "enabled");
							if (TFADbUtlHelper.indexFields(docFields)) {
								Output.printTrace("TFADbUtlIndexer, resource indexed successfully.", 3);

								int resourceCount = 0;
								String operationHint = "insert";
								String reset = "";
								if (existsUnavailable) {
									operationHint = "insert_re";
								}

								// Example: a server_disk record starts the chain at
								// "server_disk_currscore" with a count of 10. Each step then moves
								// to the key that Global.dbUtlScoreHash maps the current one to.
								String currscore = resource_data_type + "_currscore";
								if (resource_data_type.equalsIgnoreCase("server_disk")) {
									resourceCount = 10;
								} else if (resource_data_type.equalsIgnoreCase("server_network")) {
									resourceCount = 20;
								} else if (resource_data_type.equalsIgnoreCase("db_instance")
										|| resource_data_type.equalsIgnoreCase("mgmtdb_instance")) {
									resourceCount = 50;
								} else if (resource_data_type.equalsIgnoreCase("asm_instance")) {
									resourceCount = 70;
								}
								// This overwrites the hostname taken from the last record. The
								// category marker below uses whichever value was assigned most
								// recently.
								hostname = jsonFields.get("hostname");
								// follow the score chain until it reaches "done"
								while (!currscore.equalsIgnoreCase("done")) {
									TFADbUtlHelper.updateCurrScore(hostname, operationHint, resourceCount, currscore,
											reset);
									currscore = Global.dbUtlScoreHash.get(currscore);
								}

							} else {
								Output.printTrace("TFADbUtlIndexer, resource not indexed.", 3);
								// A failed resource insert stops the whole file. The record that
								// triggered it is not indexed.
								return false;
							}

						}
					}

					if (indexFields) {
						// The indexer is created once, under the output directory's "index"
						// folder, and reused on later calls. Its writer is reopened when it exists
						// but is closed.
						if (IndexGlobals.dataIndexer == null) {
							String indexDir = Properties.outputDir + File.separator + "index";
							IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, indexDir);
						}

						if ((IndexGlobals.dataIndexer.getWriter() != null)
								&& !IndexGlobals.dataIndexer.getWriter().isOpen()) {
							IndexGlobals.dataIndexer.setIndexWriter();
						}
						if (TFADbUtlHelper.indexFields(jsonFields)) {
							Output.printTrace("TFADbUtlIndexer, indexed record : " + json, 3);
							// isCategory is only set while handling the last record, so the marker
							// is written at most once per file. The marker is written only if that
							// last record itself was indexed.
							if (isCategory) {
								HashMap<String, String> queryFields = new HashMap<String, String>();
								queryFields.put("data_type", "processed_data_type");
								queryFields.put("data_type_proc", resourceName);
								queryFields.put("hostname", hostname);

								// The old marker for this data type and host is deleted first, so
								// a host keeps only the newest marker. The timestamp is added
								// after the lookup so that it does not narrow the match.
								if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
									TFADbUtlHelper.deleteDocument(queryFields);
								}
								queryFields.put("timestamp", timestamp);
								if (TFADbUtlHelper.indexFields(queryFields)) {
									Output.printTrace("TFADbUtlIndexer, category record indexed: " + json, 3);
								} else {
									Output.printTrace("TFADbUtlIndexer, category record not indexed: " + json, 3);
								}
							}
						} else {
							Output.printTrace("TFADbUtlIndexer, record not indexed: " + json, 3);
							return false;
						}

					} else {
						// Duplicates are skipped but do not make the method fail.
						Output.printTrace("TFADbUtlIndexer, record already exists : " + json, 3);
					}
				}
			} else {
				return false;
			}
			Output.printTrace("TFADbUtlIndexer, jsonFile : " + jsonFile, 3);
		} catch (Exception e) {
			// An exception without a message is not logged, but the method still returns false.
			if (e.getMessage() != null) {
				Output.print("Exception in TFADbUtlIndexer : " + e.getMessage());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String stacktrace = errors.toString();
				Output.printTrace("TFADbUtlIndexer stacktrace " + stacktrace, 3);
			}
			return false;
		}

		return true;
	}

	public static void main(String[] args) {

	}

}
