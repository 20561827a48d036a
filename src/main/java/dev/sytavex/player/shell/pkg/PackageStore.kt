package dev.sytavex.player.shell.pkg

import java.io.File
import java.io.InputStream
import java.nio.file.Files

/**
 * Stages a package folder under `staging/<deploy-id>/` one file at a time, verifies it against
 * its manifest and commits it into the [SlotStore].
 *
 * Paths that are not relative, that hold empty or `.` segments, or that leave the staging
 * folder are refused before they touch the filesystem. A file that is present but not listed
 * in the manifest is rejected too.
 */
class PackageStore(private val root: File, log: (String, String) -> Unit = { _, _ -> }) {

  private val staging = File(root, "staging").also { it.mkdirs() }

  init {
    // Leftovers of a layout this store no longer reads are removed.
    File(root, "installed").takeIf { it.exists() }?.deleteRecursively()
    File(root, "active").takeIf { it.isFile }?.delete()
  }

  val slots = SlotStore(File(root, "packages"), log)

  /** Writes file `path` of deploy `deployId` into staging and returns its size and hash. Rejects anything that escapes. */
  fun stageFile(deployId: String, path: String, input: InputStream, maxBytes: Long = MAX_FILE_BYTES): StagedFile {
    // Each public entry point checks the id first, so it can never hold `/` or `..` and always
    // names one direct child of `staging`.
    require(deployId.matches(DEPLOY_ID)) { "deploy id must match [a-z0-9-]{1,40}" }
    // The segment check refuses `a//b`, `./a` and a trailing `/`, which would otherwise map onto a
    // different file.
    require(ManifestValidator.isRelativePath(path) && path.split('/').none { it.isEmpty() || it == "." }) { "not a relative path: $path" }
    val dir = File(staging, deployId)
    val target = File(dir, path)
    // The trailing separator matters: without it, `staging/abc2/x` would pass for deploy `abc`.
    // Canonical paths also resolve `..` and symlinks.
    require(target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "path leaves the staging folder" }
    target.parentFile?.mkdirs()
    val copied = try {
      target.outputStream().use { out ->
        Durable.copyHashing(input, out, maxBytes)
      }
    } catch (e: Durable.TooLarge) {
      // The stream is already closed here, so the partial file is removed and no truncated copy
      // stays in staging.
      target.delete()
      throw IllegalArgumentException("file larger than $maxBytes bytes")
    }
    return StagedFile(path, copied.bytes, copied.sha256)
  }

  fun stagingDir(deployId: String): File {
    require(deployId.matches(DEPLOY_ID)) { "deploy id must match [a-z0-9-]{1,40}" }
    return File(staging, deployId)
  }

  /**
   * Verify staged folder `deployId` and, if it holds, commit it, activating it when [activate]
   * is set.
   *
   * The staging folder is consumed either way.
   */
  fun commit(deployId: String, activate: Boolean): CommitResult {
    require(deployId.matches(DEPLOY_ID)) { "deploy id must match [a-z0-9-]{1,40}" }
    val dir = File(staging, deployId)
    val tempId = "dev-$deployId"
    // Both paths drop the temporary stage and delete the staging folder, so a failed or successful
    // commit can be retried with the same deploy id.
    val result = try {
      verify(dir, tempId, activate)
    } catch (t: Throwable) {
      slots.stageAbort(tempId)
      dir.deleteRecursively()
      throw t
    }
    slots.stageAbort(tempId)
    dir.deleteRecursively()
    return result
  }

  private fun verify(dir: File, tempId: String, activate: Boolean): CommitResult {
    val manifestFile = File(dir, MANIFEST_NAME)
    if (!manifestFile.isFile) return CommitResult.Invalid(listOf(PackageProblem(MANIFEST_NAME, "is missing")))
    // The 8 MiB cap is checked before the whole manifest is read into memory.
    if (manifestFile.length() > ManifestValidator.MAX_MANIFEST_BYTES) {
      return CommitResult.Invalid(listOf(PackageProblem(MANIFEST_NAME, "is too large")))
    }
    val manifestBytes = manifestFile.readBytes()
    val manifestHash = Durable.sha256(manifestBytes)
    val wanted: Set<String>
    val manifest: Manifest
    try {
      // Both calls share one catch, so a refusal from either is reported against the manifest
      // file.
      wanted = slots.stageBegin(tempId, manifestHash, manifestBytes).toSet()
      manifest = (ManifestValidator.parse(manifestBytes) as ManifestResult.Ok).manifest
    } catch (refusal: SlotRefusal) {
      return CommitResult.Invalid(refusal.problems.map { PackageProblem(MANIFEST_NAME, it) })
    }
    try {
      val problems = mutableListOf<PackageProblem>()
      for (f in manifest.files) {
        val file = File(dir, f.path)
        // A listed entry that is a symlink, or that resolves outside the folder, counts as absent
        // and is never read.
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator) ||
          !file.isFile ||
          Files.isSymbolicLink(file.toPath())
        ) {
          problems += PackageProblem(f.path, "is listed but not present")
          continue
        }
        // The cheap size check runs first, so a wrong file is not hashed.
        if (file.length() != f.size) {
          problems += PackageProblem(f.path, "size is ${file.length()}, manifest says ${f.size}")
          continue
        }
        if (f.sha256 !in wanted) {
          // Not needed by the slot store: the file is only checked against its hash.
          if (sha256(file) != f.sha256) {
            problems += PackageProblem(f.path, "hash does not match the manifest")
          }
          continue
        }
        // Needed by the slot store: a refusal while copying it in counts as a hash mismatch.
        try {
          file.inputStream().use { input ->
            slots.stageFile(tempId, f.sha256, input)
          }
        } catch (refusal: SlotRefusal) {
          problems += PackageProblem(f.path, "hash does not match the manifest")
        }
      }
      val listed = manifest.filesByPath
      // Every regular file at any depth is checked; only the manifest and the signature may be
      // unlisted.
      for (file in dir.walkTopDown().filter { !it.isDirectory }) {
        val relative = file.relativeTo(dir).invariantSeparatorsPath
        if (relative != MANIFEST_NAME && relative != SIGNATURE_NAME && !listed.containsKey(relative)) {
          problems += PackageProblem(relative, "is present but not listed in the manifest")
        }
      }
      // Nothing reaches the slot store's commit while any problem is recorded.
      if (problems.isNotEmpty()) return CommitResult.Invalid(problems)
      val installed = slots.stageCommit(tempId)
      if (activate) slots.activate(manifestHash)
      return CommitResult.Installed(installed, activate)
    } catch (refusal: SlotRefusal) {
      return CommitResult.Invalid(refusal.problems.map { PackageProblem(MANIFEST_NAME, it) })
    }
  }

  fun active(): InstalledPackage? = slots.slots().active

  /** IDs that have a slot, de-duplicated and sorted. */
  fun installedIds(): List<String> = slots.slots().all().map { it.id }.distinct().sorted()

  /**
   * Remove the package [id] names.
   *
   * Returns the removed package's origin, or null when [id] is not a normalised package id or
   * nothing was removed.
   */
  fun remove(id: String): String? {
    // Only an id that comes back unchanged from this round trip is accepted.
    val pkgId = PackageOrigin.packageIdOf(PackageOrigin.hostFor(id))
    if (pkgId != id) return null
    return if (slots.removePackage(pkgId)) PackageOrigin.originFor(pkgId) else null
  }

  data class StagedFile(val path: String, val size: Long, val sha256: String)

  companion object {
    const val MANIFEST_NAME = "usher.json"
    const val SIGNATURE_NAME = "usher.sig"
    const val MAX_FILES = 20000
    /**
     * 2 GiB, i.e. 2,147,483,648 bytes per staged file.
     */
    const val MAX_FILE_BYTES = 2L * 1024 * 1024 * 1024
    private val DEPLOY_ID = Regex("^[a-z0-9-]{1,40}$")

    fun sha256(file: File): String = Durable.sha256(file)
    fun hex(bytes: ByteArray): String = Durable.hex(bytes)
  }
}
