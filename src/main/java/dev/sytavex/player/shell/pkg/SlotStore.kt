/*
 * Installs a Package in three calls. stageBegin registers the manifest in memory and reports which
 * objects are missing, stageFile copies each missing object in after checking its digest and size,
 * and stageCommit writes the manifest folder and fills the staged slot. activate and removePackage
 * then rearrange the slots, and every slot change goes through save, which writes slots.json
 * before updating current and collecting unused files. All public methods are synchronized on the
 * store. Open stages live only in memory, so a new store forgets them and load rebuilds just the
 * slots.
 */
package dev.sytavex.player.shell.pkg

import java.io.File
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The content-addressed store behind [PackageStore]: a pool of objects named by their SHA-256
 * (`objects/`), one folder per installed manifest (`manifests/<sha256>/usher.json`) and the three
 * slots, active, previous and staged, in `slots.json`.
 *
 * Every write goes to a temporary file first, is synced and then renamed into place, so an
 * interrupted write never leaves a half state. Objects and manifests that no slot or open stage
 * uses any more are removed after each change of the slots.
 */
class SlotStore(private val dir: File, private val log: (level: String, message: String) -> Unit) {

  private val objects = File(dir, "objects")
  private val manifests = File(dir, "manifests")
  private val state = File(dir, "slots.json")

  /**
   * A stage keeps the raw manifest bytes, so stageCommit writes exactly the bytes whose digest
   * names the folder.
   */
  private class Stage(val manifestSha256: String, val bytes: ByteArray, val manifest: Manifest)

  /**
   * This map is keyed by the caller's stage id, so beginning a stage with an id already in use
   * replaces the earlier stage.
   */
  private val stages = HashMap<String, Stage>()
  private var current: Slots

  init {
    objects.mkdirs()
    manifests.mkdirs()
    // load runs after the folders exist. A missing or unreadable slots.json gives empty slots
    // instead of failing.
    current = load()
  }

  @Synchronized
  fun slots(): Slots = current

  /**
   * Opens stage [id] for the manifest [manifestBytes] and returns the digests of its files that
   * the pool still lacks.
   */
  @Synchronized
  fun stageBegin(id: String, manifestSha256: String, manifestBytes: ByteArray): Collection<String> {
    // The digest is recomputed here because the manifest folder's name and the slot's identity
    // both depend on it.
    if (Durable.sha256(manifestBytes) != manifestSha256) throw SlotRefusal("the manifest's hash is not $manifestSha256")
    val manifest = when (val parsed = ManifestValidator.parse(manifestBytes)) {
      is ManifestResult.Ok -> parsed.manifest
      is ManifestResult.Invalid -> throw SlotRefusal(parsed.problems.map { "${it.path}: ${it.message}" })
    }
    if (manifest.files.size > PackageStore.MAX_FILES) {
      throw SlotRefusal("more than ${PackageStore.MAX_FILES} files")
    }
    stages[id] = Stage(manifestSha256, manifestBytes, manifest)
    // Only digests absent from the pool are returned, so objects already stored for another
    // Package need not be sent again.
    return missing(manifest)
  }

  /** Copies one object of stage [id] into the pool, checked against its digest and listed size. */
  @Synchronized
  fun stageFile(id: String, sha256: String, input: InputStream) {
    val stage = stages[id] ?: throw SlotRefusal("no stage $id")
    // Objects are found by digest. If the manifest lists the same digest twice, the first entry's
    // size is the one checked.
    val entry = stage.manifest.files.firstOrNull { it.sha256 == sha256 }
      ?: throw SlotRefusal("$sha256 is not in the manifest")
    // The .tmp name keeps a half-written object from bearing its digest name, which missing would
    // otherwise accept.
    val tmp = File(objects, "$sha256.tmp")
    val copied = try {
      // A TooLarge from copyHashing, given the listed size, becomes the refusal below.
      tmp.outputStream().use { Durable.copyHashing(input, it, entry.size) }
    } catch (e: Durable.TooLarge) {
      tmp.delete()
      throw SlotRefusal("$sha256 is larger than ${entry.size} bytes")
    }
    // Either a wrong digest or a wrong byte count refuses the object. For example, a 100-byte
    // entry that delivered 80 bytes is refused.
    if (copied.sha256 != sha256 || copied.bytes != entry.size) {
      tmp.delete()
      throw SlotRefusal("$sha256 does not match its content")
    }
    // Syncing the file, renaming it and then syncing the folder means the object appears under its
    // digest only once its content is on disk, and the rename itself is made durable.
    Durable.syncFile(tmp)
    Durable.rename(tmp, File(objects, sha256))
    Durable.syncDir(objects)
  }

  /** Makes stage [id] the staged slot once every object it lists is in the pool. */
  @Synchronized
  fun stageCommit(id: String): InstalledPackage {
    val stage = stages[id] ?: throw SlotRefusal("no stage $id")
    // Commit checks the pool itself, so objects already present at stageBegin count without a
    // stageFile call.
    val lacking = missing(stage.manifest)
    if (lacking.isNotEmpty()) throw SlotRefusal(lacking.map { "$it has not been staged" })
    val folder = File(manifests, stage.manifestSha256).also { it.mkdirs() }
    writeDurably(File(folder, PackageStore.MANIFEST_NAME), stage.bytes)
    val pkg = InstalledPackage(stage.manifest, folder, stage.manifestSha256, objects)
    // The stage is dropped before save, so the collect inside save no longer counts it. The
    // committed manifest is held by the staged slot from then on.
    stages.remove(id)
    // This replaces any earlier staged Package, and save collects that Package's files unless
    // another slot still uses them.
    save(current.copy(staged = pkg))
    log("info", "staged ${pkg.id} ${pkg.version} (${pkg.manifestSha256})")
    return pkg
  }

  /** Drops stage [id]; nothing happens when there is none. */
  @Synchronized
  fun stageAbort(id: String) {
    if (stages.remove(id) != null) collect()
  }

  /** Makes the Package with manifest [manifestSha256] active; the old active becomes previous. */
  @Synchronized
  fun activate(manifestSha256: String): InstalledPackage {
    val now = current
    fun isIt(p: InstalledPackage?) = p?.manifestSha256 == manifestSha256
    val pkg = now.all().firstOrNull { isIt(it) } ?: throw SlotRefusal("no slot holds $manifestSha256")
    // Activating the Package that is already active writes nothing.
    if (isIt(now.active)) return pkg
    // For example, with active A, previous B and staged C, activate(C) gives active C, previous A
    // and no staged, while activate(B) gives active B, previous A and staged C.
    save(Slots(active = pkg, previous = now.active ?: now.previous.takeUnless { isIt(it) }, staged = now.staged.takeUnless { isIt(it) }))
    log("info", "activated ${pkg.id} ${pkg.version} (${pkg.manifestSha256})")
    return pkg
  }

  /** Clears every slot that holds Package [id]; true when anything went. */
  @Synchronized
  fun removePackage(id: String): Boolean {
    val now = current
    // Matching is by id, not version, so every slot holding any version of that Package is
    // cleared.
    fun keep(p: InstalledPackage?) = p.takeUnless { it?.id == id }
    val next = Slots(keep(now.active), keep(now.previous), keep(now.staged))
    if (next == now) return false
    save(next)
    log("info", "removed $id")
    return true
  }

  private fun missing(manifest: Manifest): List<String> =
    manifest.files.filter { !File(objects, it.sha256).let { f -> f.isFile && f.length() == it.size } }
      .map { it.sha256 }.distinct()

  private fun writeDurably(target: File, bytes: ByteArray) {
    val tmp = File(target.parentFile, target.name + ".tmp")
    Durable.writeSynced(tmp, bytes)
    Durable.rename(tmp, target)
    Durable.syncDir(target.parentFile)
  }

  private fun save(next: Slots) {
    // slots.json keeps only manifest digests, and load rebuilds each InstalledPackage from its
    // manifest folder.
    writeDurably(state, buildJsonObject {
      put("active", next.active?.manifestSha256)
      put("previous", next.previous?.manifestSha256)
      put("staged", next.staged?.manifestSha256)
    }.toString().toByteArray())
    // current changes only after the write returns, so a write that throws leaves memory on the
    // old slots.
    current = next
    collect()
  }

  /** Removes the manifests and objects that no slot and no open stage uses. */
  private fun collect() {
    // Objects of open stages are kept, so files already staged survive a collect caused by another
    // change before commit.
    val held = current.all().map { it.manifest } + stages.values.map { it.manifest }
    val names = current.names()
    // Manifest folders are pruned against the slots alone, since an open stage keeps its manifest
    // in memory until commit.
    manifests.listFiles()?.filter { it.name !in names }?.forEach { it.deleteRecursively() }
    val used = held.flatMapTo(HashSet()) { m -> m.files.map { it.sha256 } }
    objects.listFiles()?.filter { it.name !in used }?.forEach { it.delete() }
    Durable.syncDir(objects)
  }

  private fun load(): Slots {
    val saved = try {
      // JSON that is not an object fails the cast and lands in the same catch as a parse error.
      if (state.isFile) Json.parseToJsonElement(state.readText()) as JsonObject else null
    } catch (e: Exception) {
      log("error", "slots.json is unreadable: ${e.message}")
      null
    }
    fun read(slot: String): InstalledPackage? {
      val sha = (saved?.get(slot) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
      val folder = File(manifests, sha)
      val result = try {
        ManifestValidator.parse(File(folder, PackageStore.MANIFEST_NAME).readBytes())
      } catch (e: Exception) {
        null
      }
      // A slot whose manifest is missing or invalid loads as empty, and the other slots still
      // load.
      if (result !is ManifestResult.Ok) {
        log("warn", "the $slot slot's manifest $sha is unreadable")
        return null
      }
      return InstalledPackage(result.manifest, folder, sha, objects)
    }
    return Slots(read("active"), read("previous"), read("staged"))
  }
}
