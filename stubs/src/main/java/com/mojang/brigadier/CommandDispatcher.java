// Stand-in for the command library's CommandDispatcher: the registered command trees, and the
// execution of a command line word by word for a source, hiding the nodes the source may not use.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    /** The node above every command; a command registered twice keeps both sets of followers. */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs the command the line names; a word the source may not use counts as unknown. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : line.isEmpty() ? new String[0] : line.split(" +")) {
            ArgumentBuilder<S, ?> next = node.child(word);
            if (next == null || !next.getRequirement().test(source)) {
                throw new CommandSyntaxException((node == root ? "Unknown command: " : "Incorrect argument for command: ")
                        + word);
            }
            if (next instanceof RequiredArgumentBuilder) {
                arguments.put(next.getName(), next.parse(word).orElseThrow());
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source, line, arguments));
    }
}
