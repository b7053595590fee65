/*
 * Holds a JSON parsing specification: a builder for the output example set, the actions to fire on
 * entering paths, the actions to fire on leaving them, and a stack of path elements that is the
 * current context while the specification is assembled. Callers push and pop context elements
 * around adding actions, and getPath combines the stack with child elements into an action's full
 * path. Each instance draws a run-local ID from a shared counter. The getters for actions stamp
 * that ID onto every action so they write into the creator for this specification.
 */
package com.elnoza.objects;

import com.elnoza.json.actions.ParseAction;
import com.elnoza.json.actions.PathElement;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.ExampleSetCreatorBuilder;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class JSONParserSpecificationObject extends ResultObjectAdapter {

    private static final long serialVersionUID = -8614567753003430868L;

    /**
     * Shared by all instances so every constructed or deserialized object receives a distinct ID.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    private ExampleSetCreatorBuilder exampleSetCreatorBuilder = new ExampleSetCreatorBuilder();
    private LinkedList<ParseAction> actions = new LinkedList<ParseAction>();
    private LinkedList<ParseAction> leaveActions = new LinkedList<ParseAction>();
    private Stack<PathElement> stack = new Stack<PathElement>();

    /**
     * Transient, so readObject assigns a new ID instead of leaving the default 0.
     */
    private transient int id;

    public JSONParserSpecificationObject() {
        id = COUNTER.incrementAndGet();
    }

    private JSONParserSpecificationObject(ExampleSetCreatorBuilder exampleSetCreatorBuilder, Stack<PathElement> stack, LinkedList<ParseAction> actions,
            LinkedList<ParseAction> leaveActions) {
        // Draws a fresh ID, so a copy never shares the ID of its source.
        this();
        this.exampleSetCreatorBuilder = exampleSetCreatorBuilder;
        this.stack = stack;
        this.leaveActions = leaveActions;
        this.actions = actions;
    }

    public void addAction(ParseAction action) {
        actions.add(action);
    }

    public void addLeaveAction(ParseAction action) {
        leaveActions.add(action);
    }

    public ExampleSetCreatorBuilder getExampleSetCreatorBuilder() {
        return exampleSetCreatorBuilder;
    }

    @Override
    public IOObject copy() {
        // The new stack holds the same path element objects, while each action is cloned and the
        // builder is cloned, so later edits to the copy's lists or builder leave the original
        // unchanged.
        Stack<PathElement> stack2 = new Stack<PathElement>();
        stack2.addAll(stack);

        LinkedList<ParseAction> actions = new LinkedList<ParseAction>();
        for (ParseAction action : this.actions) {
            actions.add(action.clone());
        }
        LinkedList<ParseAction> leaveActions = new LinkedList<ParseAction>();
        for (ParseAction action : this.leaveActions) {
            leaveActions.add(action.clone());
        }
        return new JSONParserSpecificationObject(exampleSetCreatorBuilder.clone(), stack2, actions, leaveActions);
    }

    public void pushContextPathElement(PathElement element) {
        this.stack.push(element);
    }

    public void popContextPathElement() {
        this.stack.pop();
    }

    public PathElement[] getPath(PathElement... children) {
        // With stack [a, b] and children [c] the result is [a, b, c]; with no children it is just
        // the stack.
        PathElement[] path = new PathElement[stack.size() + children.length];
        stack.toArray(path);
        for (int i = 0; i < children.length; i++) {
            path[stack.size() + i] = children[i];
        }
        return path;
    }

    public List<ParseAction> getParseActions() {
        // Stamps this object's ID on each action as a side effect and returns the live list, not a
        // copy.
        for (ParseAction action : actions) {
            action.setSetID(id);
        }
        return actions;
    }

    public List<ParseAction> getLeaveActions() {
        LinkedList<ParseAction> reversedLeaveActions = new LinkedList<ParseAction>();
        for (ParseAction action : leaveActions) {
            action.setSetID(id);
            // push adds at the front, so actions added as A, B, C come back as C, B, A, the
            // reverse of registration.
            reversedLeaveActions.push(action);
        }
        return reversedLeaveActions;
    }

    public ExampleSetCreator getExampleSetCreator() {
        // Builds a new creator on every call.
        return exampleSetCreatorBuilder.build();
    }

    public int getID() {
        return id;
    }

    public PathElement[] getCurrentPath() {
        return stack.toArray(new PathElement[stack.size()]);
    }

    public String toResultString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Object Number: ").append(id).append("\n");
        builder.append("Current Path: ");
        builder.append(stack.toString());
        builder.append("\n");
        builder.append("\n");

        builder.append("Parse Actions\n");
        // Goes through the getters, so building this text also stamps IDs on all actions.
        for (ParseAction action : getParseActions()) {
            builder.append(action.toString());
            builder.append("\n");
        }
        builder.append("\n");
        builder.append("Leave Actions\n");
        for (ParseAction action : getLeaveActions()) {
            builder.append(action.toString());
            builder.append("\n");
        }
        return builder.toString();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Restores the transient ID after the default fields are read.
        this.id = COUNTER.incrementAndGet();
    }

    public ExampleSetMetaData getExampleSetMetaData() {
        return getExampleSetCreator().getMetaData();
    }

}
