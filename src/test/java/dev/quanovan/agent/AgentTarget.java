package dev.quanovan.agent;

/** A class that only the test mixin changes. */
final class AgentTarget {
    String name() {
        return "plain";
    }
}
