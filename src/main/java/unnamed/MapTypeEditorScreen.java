/*
 * Lists map types as a tree and lets the user add or edit custom types through one shared name and
 * URL form. buildForm must run before showEdit, which fills the form from the selected node and
 * pushes it. The info command then calls saveMapType, which either appends a new custom server to
 * the three parallel Settings arrays and a new root-level node, or overwrites an existing one, and
 * then rebuilds the list. getMapTypes caches the leaves, and the cache is cleared whenever nodes
 * are added.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A tree of map types whose leaves are the types. Types with a count of at least
 * Settings.mapTypeCount are custom; they index the customServer arrays at count - mapTypeCount
 * and are appended as root-level siblings.
 */
public class MapTypeEditorScreen extends TreeView implements CommandListener {
   private StyledSpec[] mapTypes;
   private Form form;
   private TextField nameField;
   private TextField urlField;
   private StyledSpec selected;
   /**
    * The value given to the next appended node; -1 until first use, then it starts at
    * Settings.mapTypeCount and grows by one for each node added.
    */
   private int nextIndex = -1;

   public MapTypeEditorScreen() {
      super(true);
   }

   public void buildForm() {
      this.form = new Form(Localization.getMessage(329));
      this.nameField = new TextField(Localization.getMessage(332), "", 50, TextField.ANY);
      this.urlField = new TextField(Localization.getMessage(333), "", 250, TextField.URL);
      this.form.append(this.nameField);
      this.form.append(this.urlField);
      this.form.addCommand(CommandRegistry.infoCommand);
      this.form.addCommand(CommandRegistry.backCommand);
      this.form.setCommandListener(this);
   }

   public void showEdit(boolean addNew) {
      if (addNew) {
         this.selected = null;
         this.nameField.setString("");
         this.urlField.setString("http://");
      } else {
         this.selected = this.getSelected();
         // built-in map types cannot be edited
         if (this.selected.count < Settings.mapTypeCount) {
            BaseScreen.midlet.showMessageTimed(Localization.getMessage(329), Localization.getMessage(334), false, 0);
            return;
         }

         this.nameField.setString((String)this.selected.data);
         // With mapTypeCount 10, count 12 reads customServerUrls[2].
         this.urlField.setString(Settings.customServerUrls[this.selected.count - Settings.mapTypeCount]);
      }

      BaseScreen.midlet.pushCurrent(this.form);
   }

   public StyledSpec getSelected() {
      // Reads the selection from Settings.mapTypeRegistry's list and the static visibleNodes, not
      // from this instance.
      int selectedIndex = Settings.mapTypeRegistry.list.getSelectedIndex();
      if (selectedIndex < 0) {
         return null;
      } else {
         return (StyledSpec)TreeView.visibleNodes[selectedIndex];
      }
   }

   /**
    * Checks or unchecks every map type and redraws the list around the current selection.
    */
   public void setAllChecked(boolean value) {
      StyledSpec[] types = this.getMapTypes();
      for(int i = 0; i < types.length; ++i) {
         types[i].setChecked(value);
      }

      this.rebuild();
   }

   public TreeNode createNode(String line) throws Exception {
      return new StyledSpec(line);
   }

   public StyledSpec[] getMapTypes() {
      if (this.mapTypes == null) {
         // collect the leaves of the tree in depth-first order
         Vector types = new Vector();
         // pathStack is static and shared, so it is emptied before this walk.
         TreeView.pathStack.removeAllElements();
         TreeNode node = this.root;

         // Descends through first children and pushes each parent; only nodes without children are
         // collected. For root A with children B and C, where B has child D, the order is D then
         // C, followed by any root-level siblings of A reached when A is popped.
         while(node != null) {
            if (node.firstChild != null) {
               TreeView.pathStack.push(node);
               node = node.firstChild;
            } else {
               types.addElement(node);
               if (node.nextSibling != null) {
                  node = node.nextSibling;
               } else {
                  if (TreeView.pathStack.empty()) {
                     break;
                  }

                  try {
                     // Climbs until an ancestor with a next sibling is found.
                     do {
                        node = ((TreeNode)TreeView.pathStack.pop()).nextSibling;
                     } while (node == null && !TreeView.pathStack.empty());
                  } catch (EmptyStackException e) {
                     node = null;
                  }
               }
            }
         }

         this.mapTypes = new StyledSpec[types.size()];
         types.copyInto(this.mapTypes);
      }

      return this.mapTypes;
   }

   /**
    * index is the position in leaf order, not a type's count.
    */
   public String getMapTypeName(int index) {
      this.getMapTypes();
      // data holds the display name of each node.
      return (String)this.mapTypes[index].data;
   }

   public void saveMapType() {
      String name = this.nameField.getString();
      String url = this.urlField.getString();
      if (this.selected == null) {
         // Each of the three arrays grows by one, keeps its existing entries and gets the new one
         // last; with a count of 2, the new entries go to index 2 and the count becomes 3.
         String[] schemes = new String[Settings.customServerCount + 1];
         System.arraycopy(Settings.customServerNames, 0, schemes, 0, Settings.customServerCount);
         schemes[Settings.customServerCount] = name;
         Settings.customServerNames = schemes;
         schemes = new String[Settings.customServerCount + 1];
         System.arraycopy(Settings.customServerUrls, 0, schemes, 0, Settings.customServerCount);
         schemes[Settings.customServerCount] = url;
         Settings.customServerUrls = schemes;
         boolean[] on = new boolean[Settings.customServerCount + 1];
         System.arraycopy(Settings.customServerEnabled, 0, on, 0, Settings.customServerCount);
         on[Settings.customServerCount] = true;
         Settings.customServerEnabled = on;
         ++Settings.customServerCount;
         if (this.nextIndex < 0) {
            this.nextIndex = Settings.mapTypeCount;
         }

         TreeNode parent;
         // Finds the last root-level sibling so the new node goes after it.
         for(parent = this.root; parent.nextSibling != null; parent = parent.nextSibling) {
         }

         try {
            // nextIndex is the fourth pipe-separated field and y the last, the same layout
            // addMapTypes uses with y or n.
            StyledSpec child = new StyledSpec(name + "|5||" + this.nextIndex + "|y");
            parent.nextSibling = child;
            // Clearing the cache makes getMapTypes collect the leaves again, now including the new
            // one.
            this.mapTypes = null;
            this.selectedNode = child;
            ++this.nextIndex;
         } catch (Exception e) {
            Log.logException(e, false, "Error adding new map type");
         }
      } else {
         // The node is changed in place, so the cached mapTypes stays valid.
         Settings.customServerNames[this.selected.count - Settings.mapTypeCount] = name;
         Settings.customServerUrls[this.selected.count - Settings.mapTypeCount] = url;
         this.selected.data = name;
         this.selectedNode = this.selected;
      }

      this.rebuild();
   }

   /**
    * Appends one root-level node for each name, in order; enabled must have at least as many
    * entries as names. Unlike saveMapType, it does not rebuild the list.
    */
   public void addMapTypes(String[] names, boolean[] enabled) {
      if (this.nextIndex < 0) {
         this.nextIndex = Settings.mapTypeCount;
      }

      TreeNode parent;
      for(parent = this.root; parent.nextSibling != null; parent = parent.nextSibling) {
      }

      try {
         for(int i = 0; i < names.length; ++i) {
            TreeNode child = new StyledSpec(names[i] + "|5||" + this.nextIndex + '|' + (enabled[i] ? 'y' : 'n'));
            parent.nextSibling = child;
            parent = child;
            ++this.nextIndex;
         }
      } catch (Exception e) {
         Log.logException(e, false, "Error adding new map type");
      }

      this.mapTypes = null;
   }

   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd == CommandRegistry.backCommand) {
         BaseScreen.midlet.goBack();
      } else if (cmd == CommandRegistry.infoCommand) {
         this.saveMapType();
         BaseScreen.midlet.goBack();
      }

   }
}
