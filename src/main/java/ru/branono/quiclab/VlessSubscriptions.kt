/*
 * Reads VLESS subscriptions, which arrive as URI lines, Base64 of such lines, or JSON configs with
 * outbounds. It turns them into entries keyed by a SHA-256 hash of connection fields, then merges
 * those entries into a configuration snapshot. fetch downloads and parses a list; prepare then
 * calls merge (one profile per entry) or mergeGroup (one profile holding every member), checks the
 * result with Mobile and returns a TransferPreview. Profile ids are name-based UUIDs of the
 * subscription URL and entry key, so a re-import updates the same profiles. profileKeys and
 * normalizeSelected also recognise profiles and selections made with a coarser three-field key.
 */
package ru.branono.quiclab

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

object VlessSubscriptions {
    /**
     * 1 shl 20 is 1,048,576 bytes; it caps both the downloaded body and any input to parse.
     */
    const val MAX_BYTES = 1 shl 20

    /**
     * key is the hex SHA-256 of nine imported config fields. uri is the original line for text
     * input, or a rebuilt canonical URI for JSON input.
     */
    data class Entry(val key: String, val name: String, val endpoint: String, val uri: String)
    /**
     * availableKeys defaults to the entry keys in order; a caller may pass a wider set, so
     * mergeGroup and retainedSelection can tell servers that are present but unselected from
     * servers that are missing.
     */
    data class Parsed(
        val entries: List<Entry>,
        val skipped: Int,
        val availableKeys: Set<String> = entries.mapTo(LinkedHashSet(), Entry::key),
    )

    /**
     * Only https is accepted, with a non-blank host, no user info, no fragment and either no port
     * or a port from 1 to 65535; malformed input throws from the URI constructor.
     */
    fun url(raw: String): URL {
        require(raw.length in 1..4096)
        val u = URI(raw)
        require(u.scheme == "https" && !u.host.isNullOrBlank() && u.rawUserInfo == null && u.rawFragment == null)
        require(u.port == -1 || u.port in 1..65535)
        return u.toURL()
    }

    fun parse(bytes: ByteArray): Parsed {
        require(bytes.size in 1..MAX_BYTES) { "Пустая или слишком большая подписка" }
        // trim runs first, then a leading byte order mark is dropped so the bracket checks below
        // see the real first character.
        var text = bytes.toString(Charsets.UTF_8).trim().removePrefix("\uFEFF")
        // Any text without "://" that does not open like JSON is treated as Base64.
        if ("://" !in text && !text.startsWith("[") && !text.startsWith("{")) {
            require(text.matches(Regex("[A-Za-z0-9+/=_\\s-]+"))) { "Нужен список VLESS, JSON или Base64" }
            // The URL-safe alphabet is tried when the text holds its characters, which the standard
            // decode would skip, or when the standard decode throws.
            text = try { require('-' !in text && '_' !in text); Base64.decode(text, Base64.DEFAULT).toString(Charsets.UTF_8) } catch (e: IllegalArgumentException) { Base64.decode(text, Base64.URL_SAFE).toString(Charsets.UTF_8) }
        }
        // This is recomputed after decoding, so Base64-wrapped JSON also takes the JSON path.
        val json = text.trimStart().startsWith("[") || text.trimStart().startsWith("{")
        var skipped = 0
        val raw = mutableListOf<Pair<String, String>>()
        if (json) {
            // The strict pass runs before org.json parsing and rejects duplicate keys, over-deep
            // nesting and trailing content.
            validateJSON(text)
            // A single top-level object is wrapped so both shapes share the loop below.
            val docs = if (text.trimStart().startsWith("[")) JSONArray(text) else JSONArray().put(JSONObject(text))
            require(docs.length() in 1..256) { "Не более 256 конфигураций" }
            for (i in 0 until docs.length()) {
                val doc = docs.getJSONObject(i)
                // A document without outbounds is itself treated as one outbound.
                val outs = doc.optJSONArray("outbounds") ?: JSONArray().put(doc)
                require(outs.length() <= 256)
                for (j in 0 until outs.length()) {
                    // The round trip through a string gives a copy, so the removals below do not
                    // alter doc.
                    val out = JSONObject(outs.getJSONObject(j).toString())
                    // freedom and blackhole outbounds are ignored without counting; any other
                    // non-vless protocol raises skipped.
                    when (out.optString("protocol")) {
                        "freedom", "blackhole" -> Unit
                        "vless" -> {
                            // mux and an empty tcpSettings are removed before serialising; the
                            // outbound JSON string is then handled like a URI line in the loop
                            // below.
                            out.remove("mux")
                            val stream = out.optJSONObject("streamSettings")
                            val tcp = stream?.optJSONObject("tcpSettings")
                            if (stream != null && tcp != null && tcp.length() == 0) stream.remove("tcpSettings")
                            raw += out.toString() to doc.optString("remarks")
                        }
                        else -> skipped++
                    }
                    // The cap is checked after every outbound, so an oversized document fails
                    // before it is fully walked.
                    require(raw.size <= 256) { "Не более 256 подключений" }
                }
            }
        } else {
            // Each non-blank trimmed line is a candidate with an empty remark.
            val lines = text.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
            require(lines.size in 1..256) { "Не более 256 записей" }
            raw += lines.map { it to "" }
        }
        val entries = mutableListOf<Entry>()
        val seen = linkedMapOf<String, String>()
        for ((uri, remark) in raw) {
            // A candidate whose metadata lookup throws is counted as skipped; a failure in
            // importVLESSConfig on the next line still aborts the whole parse.
            val meta = try { VlessImport.metadata(uri) } catch (e: Exception) { skipped++; continue }
            val imported = JSONObject(Mobile.importVLESSConfig(uri))
            val config = imported.getJSONObject("config")
            // Missing fields become empty strings. UUID and ServerName are not part of the
            // identity, so entries differing only there get the same key.
            val identity = listOf("Endpoint", "Security", "Flow", "Transport", "WebSocketPath", "WebSocketHost", "RealityPublicKey", "ShortID", "SpiderX").joinToString("|") { config.optString(it) }
            val key = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray()).joinToString("") { "%02x".format(it) }
            val previous = seen[key]
            // The first config for a key wins. With text input any repeat of a key fails; with
            // JSON an identical repeat is dropped silently and a differing one fails.
            when {
                previous == null -> seen[key] = config.toString()
                !json || previous != config.toString() -> throw IllegalArgumentException("Неоднозначные записи одного сервера")
                else -> continue
            }
            // The name falls back from remark to metadata name to endpoint and is cut to 90
            // characters.
            entries += Entry(key, remark.ifBlank { meta.optString("name") }.ifBlank { meta.getString("endpoint") }.take(90), meta.getString("endpoint"), if (json) canonicalURI(config) else uri)
        }
        require(entries.isNotEmpty()) { "Нет поддерживаемых VLESS TCP TLS/REALITY или WebSocket/TLS записей" }
        return Parsed(entries, skipped)
    }

    /**
     * Builds a vless URI from imported config fields. type defaults to tcp, encryption is always
     * none, optional parameters are added only when non-empty, and path and host are added only
     * for ws.
     */
    private fun canonicalURI(c: JSONObject): String {
        val q = Uri.Builder().scheme("vless").encodedAuthority("${c.getString("UUID")}@${c.getString("Endpoint")}")
            .appendQueryParameter("type", c.optString("Transport").ifBlank { "tcp" }).appendQueryParameter("encryption", "none")
        listOf("Security" to "security", "ServerName" to "sni", "Fingerprint" to "fp", "Flow" to "flow",
            "RealityPublicKey" to "pbk", "ShortID" to "sid", "SpiderX" to "spx").forEach { (key, name) ->
            c.optString(key).takeIf(String::isNotEmpty)?.let { q.appendQueryParameter(name, it) }
        }
        if (c.optString("Transport") == "ws") {
            c.optString("WebSocketPath").takeIf(String::isNotEmpty)?.let { q.appendQueryParameter("path", c.getString("WebSocketPath")) }
            c.optString("WebSocketHost").takeIf(String::isNotEmpty)?.let { q.appendQueryParameter("host", c.getString("WebSocketHost")) }
        }
        val result = q.build().toString()
        VlessImport.metadata(result) // fail closed if the rebuilt URI does not import
        return result
    }

    /**
     * Walks the whole text with JsonReader and then requires end of document, so trailing data
     * after the first value fails.
     */
    private fun validateJSON(text: String) = JsonReader(StringReader(text)).use { reader ->
        validateValue(reader, 0)
        require(reader.peek() == JsonToken.END_DOCUMENT)
    }

    /**
     * The root value is at depth 0, so values may sit at most 24 levels below it. An empty input
     * reaches the else branch.
     */
    private fun validateValue(reader: JsonReader, depth: Int) {
        require(depth <= 24) { "Слишком глубокий JSON" }
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject(); val keys = hashSetOf<String>()
                // keys is per object, so the same name in different objects is allowed.
                while (reader.hasNext()) { require(keys.add(reader.nextName())) { "Повторяющиеся ключи JSON" }; validateValue(reader, depth + 1) }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> { reader.beginArray(); while (reader.hasNext()) validateValue(reader, depth + 1); reader.endArray() }
            // Numbers are read as strings so no numeric range conversion can throw here.
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> reader.nextNull()
            else -> throw IllegalArgumentException("Неверный JSON")
        }
    }

    /**
     * A name-based UUID, so the same group and key always give the same profile id.
     */
    private fun profileID(group: String, key: String): String =
        UUID.nameUUIDFromBytes("vless-subscription:$group:$key".toByteArray()).toString()

    /**
     * Builds a minimal {"profiles":[{id, identity}]} view. A group profile keeps all vless_uris
     * and uses the first as vless_uri; a profile with only vless_config gets a rebuilt URI. A
     * profile that throws, or has neither field, is omitted.
     */
    internal fun membershipSnapshot(identities: Map<String, JSONObject>): JSONObject {
        val profiles = JSONArray()
        identities.forEach { (id, stored) -> runCatching {
            val identity = JSONObject()
            val values = stored.optJSONArray("vless_uris")
            if (values != null && values.length() > 0) {
                identity.put("vless_uris", JSONArray(values.toString())).put("vless_uri", values.getString(0))
            } else if (stored.has("vless_config")) {
                val config = JSONObject(stored.getString("vless_config")).getJSONObject("config")
                identity.put("vless_uri", canonicalURI(config))
            }
            if (identity.length() > 0) profiles.put(JSONObject().put("id", id).put("identity", identity))
        } }
        return JSONObject().put("profiles", profiles)
    }

    internal fun membershipSnapshot(c: Context): JSONObject = synchronized(MdmConfiguration.lock) {
        // A profile whose identity fails to load maps to an empty object and so drops out of the
        // snapshot.
        membershipSnapshot(VpnProfiles.list(c).associate { it.id to runCatching { VpnIdentity.load(c, it.id) }.getOrDefault(JSONObject()) })
    }

    /**
     * Hashes only Endpoint, Security and Flow, so several servers on one endpoint can share this
     * key.
     */
    private fun legacyKey(raw: String): String {
        val config = JSONObject(Mobile.importVLESSConfig(raw)).getJSONObject("config")
        val identity = listOf("Endpoint", "Security", "Flow").joinToString("|") { config.optString(it) }
        return MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Maps profile id to current key for profiles whose id equals profileID of this group with
     * either the current or the three-field key. Profiles that throw, including any whose
     * vless_uri does not parse to exactly one entry, are left out.
     */
    internal fun profileKeys(before: JSONObject, group: String): Map<String, String> {
        val profiles = before.getJSONArray("profiles")
        return buildMap {
            for (index in 0 until profiles.length()) runCatching {
                val profile = profiles.getJSONObject(index)
                val raw = profile.getJSONObject("identity").getString("vless_uri")
                // single() throws unless the stored URI yields exactly one entry, and runCatching
                // then skips that profile.
                val current = parse(raw.toByteArray()).entries.single().key
                val legacy = legacyKey(raw)
                val id = profile.getString("id")
                if (id == profileID(group, current) || id == profileID(group, legacy)) {
                    put(id, current)
                }
            }
        }
    }

    /**
     * Rewrites selected three-field keys to current keys. For example, if key L maps only to {A},
     * L becomes A; if L maps to {A, B}, or is unknown, it stays as given.
     */
    internal fun normalizeSelected(before: JSONObject, group: String, keys: Set<String>): Set<String> {
        val aliases = mutableMapOf<String, MutableSet<String>>()
        val profiles = before.getJSONArray("profiles")
        val owned = profileKeys(before, group)
        val singleGroupID = UUID.nameUUIDFromBytes("vless-group:$group".toByteArray()).toString()
        for (index in 0 until profiles.length()) runCatching {
            val profile = profiles.getJSONObject(index)
            // Only profiles owned by this subscription, or its single group profile, contribute
            // aliases.
            if (profile.getString("id") !in owned && profile.getString("id") != singleGroupID) return@runCatching
            val identity = profile.getJSONObject("identity")
            val groupMembers = identity.optJSONArray("vless_uris")
            val members = groupMembers?.let { values -> (0 until values.length()).map(values::getString) }
                ?: listOf(identity.getString("vless_uri"))
            members.forEach { raw ->
                val current = parse(raw.toByteArray()).entries.single().key
                aliases.getOrPut(legacyKey(raw)) { linkedSetOf() }.add(current)
            }
        }
        return keys.mapTo(linkedSetOf()) { aliases[it]?.singleOrNull() ?: it }
    }

    internal fun subscriptionProfileIds(before: JSONObject, group: String, selected: Set<String>): Set<String> {
        val normalized = normalizeSelected(before, group, selected)
        val keys = profileKeys(before, group)
        // Returns the ids of owned profiles whose current key is in the normalised selection.
        return keys.filterValues(normalized::contains).keys
    }

    /**
     * Works on a deep copy. Profiles absent from parsed are left as they are, and a reused profile
     * keeps its name and other settings.
     */
    fun merge(before: JSONObject, group: String, parsed: Parsed): JSONObject {
        require(parsed.entries.isNotEmpty()) { "Выберите хотя бы одно подключение" }
        val next = JSONObject(before.toString())
        val profiles = next.getJSONArray("profiles")
        val owned = profileKeys(before, group)
        for (entry in parsed.entries) {
            val existing = owned.filterValues(entry.key::equals).keys
            // This fails when two owned profiles resolve to one key, such as one under a
            // three-field id and one under a current id.
            require(existing.size <= 1) { "Неоднозначные сохранённые подключения подписки" }
            val id = existing.singleOrNull() ?: profileID(group, entry.key)
            val old = (0 until profiles.length()).map(profiles::getJSONObject).firstOrNull { it.getString("id") == id }
            var p = old
            // Defaults are written only for a new profile.
            if (p == null) {
                p = JSONObject().put("id", id)
                    .put("settings", JSONObject().put("transport", "vless").put("dns", "1.1.1.1").put("routes", "0.0.0.0/0")
                        .put("mode", 0).put("global_apps", true).put("demux_enabled", false))
                    .put("name", "VLESS · ${entry.name}")
            }
            p.getJSONObject("settings").put("endpoint", entry.endpoint).put("vless_endpoint", entry.endpoint)
            // The identity object is replaced whole, so any other identity fields of a reused
            // profile are dropped.
            p.put("identity", JSONObject().put("vless_uri", entry.uri))
            if (old == null) profiles.put(p)
        }
        // The 32-profile cap is checked after all additions, so the merge fails as a whole rather
        // than partly.
        require(profiles.length() <= 32) { "Не более 32 подключений; состав подписки не применён" }
        return next
    }

    /**
     * Keeps one profile per subscription, whose endpoint is the first entry's endpoint. A prior
     * member survives only if its key is absent from availableKeys: with prior [A, B, C],
     * available {A, B, D} and entries [A, D], the result is [A, D, C].
     */
    fun mergeGroup(before: JSONObject, group: String, name: String, parsed: Parsed): JSONObject {
        require(parsed.entries.size in 1..256) { "Выберите от 1 до 256 серверов группы" }
        val next = JSONObject(before.toString()); val profiles = next.getJSONArray("profiles")
        val id = UUID.nameUUIDFromBytes("vless-group:$group".toByteArray()).toString()
        val prior = (0 until profiles.length()).map(profiles::getJSONObject).firstOrNull { it.getString("id") == id }
        val profile = prior ?: JSONObject().put("id", id).put("name", "VLESS · $name · группа".take(100))
            .put("settings", JSONObject().put("transport", "vless").put("dns", "1.1.1.1").put("routes", "0.0.0.0/0")
                .put("mode", 0).put("global_apps", true).put("demux_enabled", false))
        profile.getJSONObject("settings").put("endpoint", parsed.entries.first().endpoint).put("vless_endpoint", parsed.entries.first().endpoint)
        val prevIdentity = prior?.optJSONObject("identity")
        val prevArray = prevIdentity?.optJSONArray("vless_uris")
        // Any stored member that no longer parses to exactly one entry throws and fails the whole
        // merge.
        val preserved = prevArray?.let { array -> (0 until array.length()).map(array::getString).filterNot { raw ->
            parse(raw.toByteArray()).entries.single().key in parsed.availableKeys
        } }.orEmpty()
        val uris = parsed.entries.map(Entry::uri) + preserved
        require(uris.size <= 256) { "Не более 256 серверов, включая временно отсутствующие" }
        profile.put("identity", JSONObject().put("vless_uri", uris.first()).put("vless_uris", JSONArray(uris)))
        if (prior == null) profiles.put(profile)
        require(profiles.length() <= 32)
        return next
    }

    fun selected(c: Context, rawURL: String): Set<String> {
        // The group id is the name UUID of the URL string as given, so differently written URLs
        // make separate groups.
        val group = UUID.nameUUIDFromBytes(rawURL.toByteArray()).toString()
        val meta = list(c).optJSONObject(group) ?: return emptySet()
        val values = meta.optJSONArray("selected") ?: return emptySet()
        return normalizeSelected(membershipSnapshot(c), group, (0 until values.length()).mapTo(linkedSetOf(), values::getString))
    }

    fun list(c: Context): JSONObject = MdmConfigurationStore(c).runtime()?.optJSONObject("subscriptions") ?: JSONObject()

    /**
     * Example: previous {A, B, X}, available {A, B, C}, entries [A, C] gives {X, A, C}; keys
     * missing from the response stay selected.
     */
    internal fun retainedSelection(previous: Set<String>, parsed: Parsed): Set<String> =
        previous - parsed.availableKeys + parsed.entries.map(Entry::key)

    fun fetch(raw: String): Parsed {
        val http = url(raw).openConnection() as HttpsURLConnection
        // Redirects are not followed, so a 3xx status fails at the status check.
        http.instanceFollowRedirects = false; http.connectTimeout = 10_000; http.readTimeout = 15_000
        // Asking for identity encoding keeps the byte cap tied to the bytes actually received.
        http.setRequestProperty("Accept", "text/plain"); http.setRequestProperty("Accept-Encoding", "identity")
        try {
            // The 20 s deadline is checked only between reads, and a blocked read is bounded by
            // the 15 s readTimeout, so the total time can exceed 20 s.
            val deadline = System.nanoTime() + 20_000_000_000L
            if (http.responseCode != HttpsURLConnection.HTTP_OK) throw IllegalArgumentException("Сервер не вернул подписку")
            // contentLengthLong is -1 when unknown, which passes; the read loop enforces the cap
            // anyway.
            require(http.contentLengthLong <= MAX_BYTES) { "Подписка слишком большая" }
            val body = http.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val chunk = ByteArray(8192)
                while (!Thread.currentThread().isInterrupted && System.nanoTime() < deadline) {
                    val n = input.read(chunk); if (n < 0) return@use output.toByteArray()
                    // The size is checked before writing, so output never holds more than
                    // MAX_BYTES.
                    require(output.size() + n <= MAX_BYTES)
                    output.write(chunk, 0, n)
                }
                throw IllegalStateException("Загрузка отменена или истекло время")
            }
            // the downloaded body may carry credentials, so it is wiped after parsing
            try { return parse(body) } finally { body.fill(0) }
        } finally { http.disconnect() }
    }

    /**
     * Builds a preview without applying it. The work holds MdmConfiguration.lock, and selected()
     * takes the same lock again through membershipSnapshot, which a JVM monitor allows.
     */
    fun prepare(
        c: Context,
        name: String,
        rawURL: String,
        parsed: Parsed,
        asGroup: Boolean = false,
    ): TransferPreview = synchronized(MdmConfiguration.lock) {
        MdmConfiguration.assertEditable(c)
        require(name.isNotBlank() && name.length <= 100)
        // The returned URL is unused; the call only validates rawURL.
        url(rawURL)
        val group = UUID.nameUUIDFromBytes(rawURL.toByteArray()).toString()
        val snapshot = ConfigurationTransfer.snapshot(c, includeSecrets = true)
        val after = if (asGroup) mergeGroup(JSONObject(snapshot.toString()), group, name, parsed) else merge(JSONObject(snapshot.toString()), group, parsed)
        Mobile.validateMDMConfiguration(after.toString())
        val subscriptions = JSONObject(list(c).toString())
        val current = JSONObject().put("name", name).put("url", rawURL).put("asGroup", asGroup)
            .put("updatedAt", System.currentTimeMillis())
        // The stored selection is normalised first, then keys returned in this response are
        // replaced by its entries.
        val selected = retainedSelection(selected(c, rawURL), parsed)
        subscriptions.put(group, current.put("selected", JSONArray(selected.toList())))
        // added is the growth in profile count; updated is the entry count (or 1 for a group)
        // minus added. For example, 5 entries with 2 new give added 2 and updated 3.
        val added = after.getJSONArray("profiles").length() -
            JSONObject(snapshot.toString()).getJSONArray("profiles").length()
        TransferPreview(
            after = after.toString(),
            before = snapshot.toString(),
            expectedFingerprint = MdmConfiguration.token(c),
            changes = listOf("Подписка"),
            dependencies = emptyList(),
            incomingDiff = (if (asGroup) "Единая группа: ${parsed.entries.size} серверов. " else "") +
                "Добавлено: $added; обновлено: ${(if (asGroup) 1 else parsed.entries.size) - added}; " +
                "пропущено неподдерживаемых: ${parsed.skipped}.\n" +
                parsed.entries.joinToString("\n") { it.name } +
                "\nОтсутствующие в ответе подключения сохраняются. Локальные правила и выбранное подключение сохраняются.",
            subscriptions = subscriptions.toString(),
        )
    }
}
