package dev.sytavex.player.shell.runtime

/**
 * Builds the socket seccomp-BPF filter as cBPF instructions.
 *
 * The program checks the audit architecture, refuses syscalls from the second numbering range and
 * `io_uring_setup`, restricts the families, types and protocols `socket(2)` may use, and refuses the
 * `setsockopt(2)` options that bind a socket to an interface. Everything else is allowed.
 */
object SocketFilterProgram {

    /** `seccomp_data.nr`. */
    const val OFFSET_NR = 0

    /** `seccomp_data.arch`. */
    const val OFFSET_ARCH = 4

    const val LOAD_WORD_ABS = 0x20
    const val JUMP_EQ_K = 0x15
    const val JUMP_GE_K = 0x35
    const val AND_K = 0x54
    const val RETURN_K = 0x06

    /** `SECCOMP_RET_ERRNO`. */
    const val RET_ERRNO = 0x50000

    /** `SECCOMP_RET_ERRNO` with `EPERM`: 0x50000 or 1 gives 0x50001. */
    const val REFUSE = 0x50001

    /** `SECCOMP_RET_ALLOW`. */
    const val RET_ALLOW = 0x7fff0000

    const val IPPROTO_IP = 0
    const val IPPROTO_TCP = 6
    const val IPPROTO_UDP = 17
    const val IPPROTO_IPV6 = 41
    const val IP_UNICAST_IF = 50
    const val IPV6_UNICAST_IF = 76

    const val AF_INET6 = 10

    /** The arch-independent high bits of the `socket(2)` `type` argument, masked out before comparing. */
    const val SOCK_NONBLOCK = 0x800 // 04000
    const val SOCK_CLOEXEC = 0x80000 // 02000000
    const val SOCK_TYPE_MASK = 0xf

    const val SOL_SOCKET = 1
    const val SO_BINDTODEVICE = 25
    const val SO_BINDTOIFINDEX = 62
    const val SOCK_STREAM = 1
    const val SOCK_DGRAM = 2
    const val SOCK_RAW = 3
    const val SOCK_SEQPACKET = 5
    const val EPERM = 1
    const val AF_UNIX = 1
    const val AF_NETLINK = 16
    const val NETLINK_ROUTE = 0
    const val AF_PACKET = 17
    const val AF_INET = 2

    /** The audit value and syscall numbers of one ABI. */
    class Arch(
        val abi: String,
        val audit: Int,
        val socketCall: Int,
        val setsockoptCall: Int,
        val ioUringSetupCall: Int,
        /** Syscall numbers at or above this are refused; null if the ABI has no such range. */
        val secondNumberingFrom: Int?,
    )

    /**
     * toInt keeps the 32 bits of an audit value above Int.MAX_VALUE, and seccomp compares them as
     * a 32-bit word.
     */
    val ARM64 = Arch(
        "arm64-v8a", 0xC000_00B7.toInt(), 198, 208, 425, null,
    )
    val X86_64 = Arch(
        "x86_64", 0xC000_003E.toInt(), 41, 54, 425, 0x4000_0000,
    )

    val ALL = listOf(ARM64, X86_64)

    /** Finds the ABI with the given audit value, or null. */
    fun forAudit(audit: Int): Arch? = ALL.find { it.audit == audit }

    /** The `setsockopt(2)` level and option pairs that bind a socket to an interface. */
    val STEERING_OPTIONS = listOf(
        SOL_SOCKET to SO_BINDTODEVICE,
        SOL_SOCKET to SO_BINDTOIFINDEX,
        IPPROTO_IP to IP_UNICAST_IF,
        IPPROTO_IPV6 to IPV6_UNICAST_IF,
    )

    /** The offset of the low word of `seccomp_data.args[index]` on little-endian ABIs. */
    fun offsetOfArgLow(index: Int) = 16 + index * 8

    /** A cBPF instruction with its jump offsets resolved. */
    data class Instruction(val code: Int, val jt: Int, val jf: Int, val k: Int)

    /** A cBPF instruction with its jump targets given as label names. */
    private class Step(
        val code: Int,
        val k: Int,
        val whenTrue: String? = null,
        val whenFalse: String? = null,
    )

    /** Loads the word of `seccomp_data` at [offset] into the accumulator. */
    private fun buildLoad(list: ArrayList<Step>, offset: Int) =
        list.add(Step(LOAD_WORD_ABS, offset))

    /** Jumps to [whenTrue] if the accumulator equals [value], else to [whenFalse]; null falls through. */
    private fun buildEqual(list: ArrayList<Step>, value: Int, whenTrue: String? = null, whenFalse: String? = null) =
        list.add(Step(JUMP_EQ_K, value, whenTrue, whenFalse))

    /** Marks the next step as the target of [name]. */
    private fun buildLabel(labels: HashMap<String, Int>, list: ArrayList<Step>, name: String) {
        /**
         * The label takes the index the next added step will get, so it must be placed just before
         * that step.
         */
        labels[name] = list.size
    }

    /** The jump offset from step [from] to [label], 0 if there is no label; cBPF allows 0 to 255. */
    private fun buildDistance(labels: HashMap<String, Int>, from: Int, label: String?): Int {
        if (label == null) return 0
        val target = labels[label] ?: error("no label $label")
        // Offsets count from the instruction after the jump, so a target at index 5 reached from
        // index 3 gives 1. A backward jump fails the range check.
        val distance = target - from - 1
        check(distance in 0..255) { "jump to $label from $from is out of range" }
        return distance
    }

    /** Assembles the filter program for [arch]. */
    fun build(arch: Arch): List<Instruction> {
        val list = ArrayList<Step>()
        val labels = HashMap<String, Int>()
        val secondNumberingFrom = arch.secondNumberingFrom

        // Refuse any other architecture.
        buildLoad(list, OFFSET_ARCH)
        // The architecture is checked before the syscall number because the same number means
        // different syscalls on different ABIs.
        buildEqual(list, arch.audit, whenFalse = "refuse")

        buildLoad(list, OFFSET_NR)
        // The comparison is unsigned and falls through when false. On x86_64 every number from
        // 0x4000_0000 up is refused.
        secondNumberingFrom?.let { list.add(Step(JUMP_GE_K, it, "refuse")) }

        buildEqual(list, arch.ioUringSetupCall, whenTrue = "refuse")

        // This must come before the socket check, which sends every syscall that is not socket
        // straight to allow.
        buildEqual(list, arch.setsockoptCall, whenTrue = "setsockopt")

        // socket(domain, type, protocol); other syscalls are allowed.
        buildEqual(list, arch.socketCall, whenFalse = "allow")
        buildLoad(list, offsetOfArgLow(0))
        // AF_UNIX is allowed with any type and protocol.
        buildEqual(list, AF_UNIX, whenTrue = "allow")
        buildEqual(list, AF_NETLINK, whenTrue = "netlink")
        buildEqual(list, AF_INET, whenTrue = "inet")
        // AF_INET6 falls through into the inet block that follows.
        buildEqual(list, AF_INET6, whenFalse = "refuse")
        buildLabel(labels, list, "inet")

        // AF_INET and AF_INET6: only stream sockets with the default or TCP protocol.
        buildLoad(list, offsetOfArgLow(1))
        // This strips the flag bits, so SOCK_STREAM or SOCK_NONBLOCK (0x801) becomes 1 and still
        // matches.
        list.add(Step(AND_K, SOCK_TYPE_MASK)) // A := type & 0xF
        buildEqual(list, SOCK_STREAM, whenFalse = "refuse")
        buildLoad(list, offsetOfArgLow(2))
        buildEqual(list, IPPROTO_IP, whenTrue = "allow")
        buildEqual(list, IPPROTO_TCP, whenTrue = "allow", whenFalse = "refuse")

        // AF_NETLINK: only NETLINK_ROUTE.
        buildLabel(labels, list, "netlink")
        buildLoad(list, offsetOfArgLow(2))
        buildEqual(list, NETLINK_ROUTE, whenTrue = "allow", whenFalse = "refuse")

        // setsockopt(fd, level, optname, ...): refuse the steering options.
        buildLabel(labels, list, "setsockopt")
        buildLoad(list, offsetOfArgLow(1))
        buildEqual(list, SOL_SOCKET, whenTrue = "optSolSocket")
        buildEqual(list, IPPROTO_IP, whenTrue = "optIp")
        buildEqual(list, IPPROTO_IPV6, whenFalse = "allow")
        buildLoad(list, offsetOfArgLow(2))
        buildEqual(list, IPV6_UNICAST_IF, whenTrue = "refuse", whenFalse = "allow")

        buildLabel(labels, list, "optSolSocket")
        buildLoad(list, offsetOfArgLow(2))
        buildEqual(list, SO_BINDTODEVICE, whenTrue = "refuse")
        buildEqual(list, SO_BINDTOIFINDEX, whenTrue = "refuse", whenFalse = "allow")

        buildLabel(labels, list, "optIp")
        buildLoad(list, offsetOfArgLow(2))
        buildEqual(list, IP_UNICAST_IF, whenTrue = "refuse", whenFalse = "allow")

        // The refuse and allow returns stay last so that every labelled jump is forward and every
        // path ends in a return.
        buildLabel(labels, list, "refuse")
        list.add(Step(RETURN_K, REFUSE))

        buildLabel(labels, list, "allow")
        list.add(Step(RETURN_K, RET_ALLOW))

        // Labels are resolved only after every step is listed, so a jump may name a label placed
        // later.
        return list.mapIndexed { index, step ->
            Instruction(
                step.code,
                buildDistance(labels, index, step.whenTrue),
                buildDistance(labels, index, step.whenFalse),
                step.k,
            )
        }
    }

    /** Encodes the program as `sock_filter` entries: 8 bytes each, code and k little-endian, jt then jf. */
    fun encode(program: List<Instruction>): ByteArray {
        val bytes = ByteArray(program.size * 8)
        for ((i, ins) in program.withIndex()) {
            val o = i * 8
            bytes[o] = (ins.code and 0xff).toByte()
            bytes[o + 1] = ((ins.code ushr 8) and 0xff).toByte()
            // jt and jf are 0 to 255 here; toByte keeps the bits for values above 127.
            bytes[o + 2] = ins.jt.toByte()
            bytes[o + 3] = ins.jf.toByte()
            // k is written little-endian, so REFUSE (0x50001) becomes 01 00 05 00.
            for (byte in 0 until 4) bytes[o + 4 + byte] = ((ins.k ushr (8 * byte)) and 0xff).toByte()
        }
        return bytes
    }
}
