/*
 * Keeps a rooted tree of numbered nodes built on Swing's DefaultMutableTreeNode, plus a flat list
 * of the nodes registered with it and an optional example set as payload. Nodes made through
 * createNode get consecutive ids from a counter, and the first node registered becomes the root
 * unless one was given. Parent/child links live in the nodes themselves and are made by
 * addRelation. Lookups by id scan either the flat list or a subtree. Node equality and hashing
 * depend only on the id, so two nodes with the same id count as equal.
 */
package com.elnoza.objects;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ResultObjectAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This {@link TreeGraphObject} represents a directed graph.
 */
public class TreeGraphObject extends ResultObjectAdapter {

    @SuppressWarnings("javadoc")
    private static final long     serialVersionUID = -4541908080843133543L;

    /**
     * This class represents a {@link Node} in a Graph.
     */
    public static class Node extends DefaultMutableTreeNode implements Serializable {
        private static final long serialVersionUID = -4320304575985830192L;
        /**
         * Equality and hashCode use only this id, not the name or payload.
         */
        public int     id          = 0;
        public String      name        = null;
        public String description = null;

        /**
         * Arbitrary serializable data carried by the node; copy shares this reference rather than
         * duplicating the data.
         */
        public Serializable  payload = null;

        public Node(int id, String name, Serializable payload) {
            super(name);
            this.id = id;
            this.name = name;
            this.payload = payload;
        }

        public Node(int id, String name, String description, Serializable payload) {
            this(id, name, payload);
            this.description = description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public int hashCode() {
            // Yields 31 + id, for example 36 for id 5, consistent with equals comparing only ids.
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires exactly the same class, so a subclass instance with the same id is not
            // equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            Node other = (Node) obj;
            if (id != other.id) {
                return false;
            }
            return true;
        }
        
        @Override
        public Node getParent() {
            // Narrows the parent type; the cast assumes every parent in this tree is a Node.
            return (Node) super.getParent();
        }
        
        /**
         * Tests if this nodes name is the same as the given otherName, this is also true if both names are null
         * @param otherName the other name can be null
         * @return is the other name equal to this name
         */
        public boolean equalName(String otherName){
            if(otherName==null&&name==null){
                return true;
            }else if(otherName!=null&&name!=null){
                return otherName.equals(name);
            }else{
                return false;
            }
        }

        /**
         * Return a deep copy.
         *
         * @return a deep copy
         */
        public Node copy() {
            // DefaultMutableTreeNode.clone is shallow: the copy has no parent and no children but
            // shares field values such as payload. The children are therefore re-added as
            // recursive copies.
            Node newNode = (Node) clone();
            Enumeration<Node> children = (Enumeration) children();
            if (!isLeaf()) {
                while (children.hasMoreElements()) {
                    Node child = children.nextElement();
                    newNode.add(child.copy());
                }
                return newNode;
            } else {
                return (Node) clone();
            }
        }
    }

    /**
     * Next id handed out by createNode. Nodes passed to the constructor or to addNode keep their
     * own ids and do not advance the counter.
     */
    private int           nodeCounter = 0;
    private ArrayList<Node> nodes       = new ArrayList<>();
    private Node          root        = null;

    private ExampleSet payload = null;

    public TreeGraphObject(String rootName, Serializable rootPayload) {
        // createNode registers the node and, because root is still null, already makes it the
        // root; this assignment sets the same node again.
        root = createNode(rootName, rootPayload);
    }

    public TreeGraphObject(Node root, Serializable rootPayload) {
        // make sure, that the root exists
        nodes.add(root);
        this.root = root;
    }

    public void addNode(Node node) {
        nodes.add(node);
        // put the first node as root Node, if no other was set
        if (root == null) {
            root = node;
        }
    }

    public void addRelation(Node parent, Node child) {
        // Only links the nodes in the tree; neither node is added to the flat list here.
        // DefaultMutableTreeNode.add first removes the child from any previous parent.
        parent.add(child);
    }

    public Node createNode(String name, Serializable payload) {
        Node node = new Node(nodeCounter++, name, payload);
        nodes.add(node);
        // put the first node as root Node, if no other was set
        if (root == null) {
            root = node;
        }
        return node;
    }

    public Node getNode(int id) {
        // Linear scan of the flat list; nodes that were only linked through addRelation are not
        // found here.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).id == id) {
                return nodes.get(i);
            }
        }
        return null;
    }

    public Node getNode(int id, Node node) {
        // Depth-first search of the subtree below node, without testing the start node itself.
        // Falls back to the flat list when no descendant matches.
        Enumeration<Node> children = (Enumeration) node.children();
        while (children.hasMoreElements()) {
            Node child = children.nextElement();
            if (child == null) {
                return null;
            }
            if (child.id == id) {
                return child;
            }
            Node result = getNode(id, child);
            if (result != null) {
                return result;
            }
        }

        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).id == id) {
                return nodes.get(i);
            }
        }
        return null;
    }

    public Node getRoot() {
        return root;
    }

    /**
     * 
     * @param parent
     * @return an unmodifiable list of the children, empty if the node has no children
     */
    public List<Node> getChildren(Node parent) {
        List<Node> childrenList = new LinkedList<>();
        Enumeration<Node> childrenEnum = (Enumeration) parent.children();
        while (childrenEnum.hasMoreElements()) {
            Node child = childrenEnum.nextElement();
            childrenList.add(child);
        }
        return Collections.unmodifiableList(childrenList);
    }

    public List<Node> getParents(Node child) {
        List<Node> parentList = new LinkedList<>();

        // Compared by identity. For any other node, the list runs from the direct parent up to the
        // topmost ancestor, for example [parent, grandparent, root].
        if (child == root) {
            return Collections.unmodifiableList(parentList);
        }

        Node possibleParent = child.getParent();
        while (possibleParent != null) {
            parentList.add(possibleParent);
            possibleParent = possibleParent.getParent();
        }
        return Collections.unmodifiableList(parentList);
    }

    public List<Node> getNodes() {
        // Returns the internal list itself, so changes made through it change the graph's node
        // list.
        return nodes;
    }

    public void setPayload(ExampleSet payload) {
        this.payload = payload;
    }

    public ExampleSet getPayload() {
        return payload;
    }

}
