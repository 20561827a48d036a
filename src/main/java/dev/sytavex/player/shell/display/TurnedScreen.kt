package dev.sytavex.player.shell.display

/**
 * Script that makes the page see a turned screen: `screen.orientation` reports
 * the turn, and the screen's width and height (and their `avail` forms) are
 * swapped.  There is no script when there is no turn.
 */
object TurnedScreen {

    /**
     * The angle is the turn times 90, so rotation 1 reports 90. Rotation 3 reports
     * portrait-primary and any other turn portrait-secondary.
     */
    fun script(turn: Turn): String? {
        if (turn == Turn.NONE) return null

        // Overrides the orientation's type and angle on its prototype.
        val orientation = "(function(){try{var o=screen.orientation;" +
            "if(o){var P=Object.getPrototypeOf(o);" +
            "Object.defineProperty(P,'type',{get:function(){return '${if (turn.rotation == 3) "portrait-primary" else "portrait-secondary"}'},configurable:true,enumerable:true});" +
            "Object.defineProperty(P,'angle',{get:function(){return ${turn.rotation * 90}},configurable:true,enumerable:true});}}" +
            "catch(e){}"

        // Redefines the four size getters on the screen's prototype, each reading
        // through the original getter of its counterpart.
        val screen = "try{var S=Object.getPrototypeOf(screen),g=function(n){return Object.getOwnPropertyDescriptor(S,n).get},w=g('width'),h=g('height'),aw=g('availWidth'),ah=g('availHeight'),d=function(n,f){Object.defineProperty(S,n,{get:function(){return f.call(screen)},configurable:true,enumerable:true})};d('width',h);d('height',w);d('availWidth',ah);d('availHeight',aw);}catch(e){}"

        // The orientation part opens the function that closes here, so both parts run in one call.
        // Each has its own try, so one failing leaves the other applied. Originals are read before
        // redefining, so the getters never call themselves.
        return "$orientation$screen})();"
    }
}
