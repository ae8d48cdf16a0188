/*
 * Provides a fixed-size window that shows one application's name, information and core path, and
 * lets the user edit its image paths, extensions and arguments. setApplication copies the
 * application's fields into the labels and text fields. The SET buttons fill an image field from a
 * file dialog, and SAVE writes the edited text back into that same application object. The window
 * shows itself as soon as it is built, and the application field starts as null, so setApplication
 * must be called before SAVE is pressed.
 */
package fenrolio.system;

import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PinsetApplicationPropertyWindow extends JFrame implements ActionListener{
    public PinsetApplication application = null;
    TextField applicationImageInputArea = new TextField("");
    TextField fileImageInputArea = new TextField("");
    TextField extentionInputArea = new TextField("");
    TextField argsInputArea = new TextField("");
    JLabel nameLabel = new JLabel("");
    JLabel coreLabel = new JLabel("");
    JLabel informationLabel = new JLabel("");
    
    
    /**
     * Requires a non-null application, since its name is read before anything is stored.
     */
    public void setApplication(PinsetApplication application)
    {
        setTitle("Property / " + application.name);
        this.application = application;
        nameLabel.setText("     " + application.name);
        coreLabel.setText("     " + application.corePath_absolute);
        informationLabel.setText("     " + application.info);
        // The text fields show the absolute paths, and SAVE writes the edited text back into those
        // same fields.
        applicationImageInputArea.setText(this.application.applicationImagePath_absolute);
        fileImageInputArea.setText(this.application.fileImagePath_absolute);
        // Each extension gets a trailing slash: {png, jpg} shows as png/jpg/, which SAVE splits
        // back into the same two entries because split drops trailing empty strings.
        String text = "";
        for (int i = 0; i < this.application.extention.length; i++)
        {
            text += this.application.extention[i] + "/";
        }
        extentionInputArea.setText(text);
        
        // Each argument gets a trailing space: {-v, x} shows as "-v x ", which SAVE splits back
        // into {-v, x}.
        text = "";
        for (int i = 0; i < this.application.args.length; i++)
        {
            text += this.application.args[i]  + " ";
        }
        argsInputArea.setText(text);
    }
    
    public PinsetApplicationPropertyWindow()
    {
        setTitle("Property ");
        setResizable(false);
        // Fixed at 350 by 470 pixels with resizing off, so the 17 equal rows get about 27 pixels
        // each, less the frame borders.
        setBounds(0,0,350,470);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Exactly seventeen components are added below, one per row; GridLayout gives every row
        // the same height, so adding or removing a component changes them all.
        setLayout(new java.awt.GridLayout(17,0));
        
        Font baseFont = new Font("Dialog", Font.PLAIN, 12);
        Font subFont = new Font("Dialog", Font.BOLD, 12);
        
        JLabel label_Name = new JLabel("  Name:  ");
        label_Name.setFont(new Font("Dialog", Font.BOLD, 17));
        label_Name.setVisible(true);
        getContentPane().add(label_Name);
        
        
        nameLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        nameLabel.setVisible(true);
        getContentPane().add(nameLabel);
        
        JLabel space_Name = new JLabel("");
        space_Name.setVisible(true);
        space_Name.setFont(baseFont);
        getContentPane().add(space_Name);
        
        
        JLabel label_information = new JLabel("  Information:  ");
        label_information.setVisible(true);
        label_information.setFont(subFont);
        getContentPane().add(label_information);
        
        informationLabel.setVisible(true);
        informationLabel.setFont(baseFont);
        getContentPane().add(informationLabel);
        
        
        JLabel label_core = new JLabel("  Core:  ");
        label_core.setVisible(true);
        label_core.setFont(subFont);
        getContentPane().add(label_core);
        
        coreLabel.setVisible(true);
        coreLabel.setFont(baseFont);
        getContentPane().add(coreLabel);
        
        JLabel space_core = new JLabel("");
        space_core.setVisible(true);
        space_core.setFont(baseFont);
        getContentPane().add(space_core);
        
        
        
        JPanel panel_applicationimage = new JPanel();
        // Each property row is a three-column panel: label, text field, and then a button or an
        // empty label filling the third cell.
        panel_applicationimage.setLayout(new java.awt.GridLayout(0,3));
        JLabel label_applicationimage = new JLabel("  Image:");
        label_applicationimage.setFont(baseFont);
        label_applicationimage.setVisible(true);
        panel_applicationimage.add(label_applicationimage);
        applicationImageInputArea.setVisible(true);
        panel_applicationimage.add(applicationImageInputArea);
        // The button label doubles as its action command, which actionPerformed matches exactly.
        JButton applicationImage_SetButton = new JButton("SET");
        applicationImage_SetButton.addActionListener(this);
        panel_applicationimage.add(applicationImage_SetButton);
        getContentPane().add(panel_applicationimage);
        
        JLabel space_applicationimage = new JLabel("");
        space_applicationimage.setVisible(true);
        space_applicationimage.setFont(baseFont);
        getContentPane().add(space_applicationimage);
        
        
        JPanel panel_fileimage = new JPanel();
        panel_fileimage.setLayout(new java.awt.GridLayout(0,3));
        JLabel label_fileimage = new JLabel("  File Image:");
        label_fileimage.setFont(baseFont);
        label_fileimage.setVisible(true);
        panel_fileimage.add(label_fileimage);
        fileImageInputArea.setVisible(true);
        panel_fileimage.add(fileImageInputArea);
        // The surrounding spaces are all that set this button apart from the application image SET
        // button in actionPerformed; trimming the label would send both to the first branch.
        JButton fileImage_SetButton = new JButton(" SET ");
        fileImage_SetButton.addActionListener(this);
        panel_fileimage.add(fileImage_SetButton);
        getContentPane().add(panel_fileimage);
        
        JLabel space_fileimage = new JLabel("");
        space_fileimage.setVisible(true);
        space_fileimage.setFont(baseFont);
        getContentPane().add(space_fileimage);
        
        
        JPanel panel_extentions = new JPanel();
        panel_extentions.setLayout(new java.awt.GridLayout(0,3));
        JLabel label_extentions = new JLabel("  Extentions:");
        label_extentions.setFont(baseFont);
        label_extentions.setVisible(true);
        panel_extentions.add(label_extentions);
        extentionInputArea.setVisible(true);
        panel_extentions.add(extentionInputArea);
        panel_extentions.add(new JLabel(""));
        getContentPane().add(panel_extentions);
        
        JLabel space_extentions = new JLabel("");
        space_extentions.setVisible(true);
        space_extentions.setFont(baseFont);
        getContentPane().add(space_extentions);
        
        
        JPanel panel_args = new JPanel();
        panel_args.setLayout(new java.awt.GridLayout(0,3));
        JLabel label_args = new JLabel("  Arguments:");
        label_args.setFont(baseFont);
        label_args.setVisible(true);
        panel_args.add(label_args);
        argsInputArea.setVisible(true);
        panel_args.add(argsInputArea);
        panel_args.add(new JLabel(""));
        getContentPane().add(panel_args);
        
        JLabel space_args = new JLabel("");
        space_args.setVisible(true);
        space_args.setFont(baseFont);
        getContentPane().add(space_args);
        
        
        JButton saveButton = new JButton("SAVE");
        saveButton.addActionListener(this);
        getContentPane().add(saveButton);
        
        // The window becomes visible before any application is set and shows empty fields until
        // setApplication runs.
        setVisible(true);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        
        // Commands are compared exactly, spaces included, so each branch matches one button label.
        if (e.getActionCommand().equals("SET"))
        {
            java.io.File selectedFile = getFileFromDialog();
            if (selectedFile != null)
            {
                applicationImageInputArea.setText(selectedFile.getPath());
            }
        }
        else if (e.getActionCommand().equals(" SET "))
        {
            java.io.File selectedFile = getFileFromDialog();
            if (selectedFile != null)
            {
                fileImageInputArea.setText(selectedFile.getPath());
            }
        }
        else if (e.getActionCommand().equals("SAVE"))
        {
            // Only the path strings change; the Image objects, the relative paths and the core
            // keep their values.
            application.applicationImagePath_absolute = applicationImageInputArea.getText();
            application.fileImagePath_absolute = fileImageInputArea.getText();
            // An empty field becomes one empty extension, since splitting an empty string yields a
            // single empty element.
            application.extention = extentionInputArea.getText().split("/");
            // Arguments are split on spaces, as they are displayed; an empty field is no argument.
            application.args = argsInputArea.getText().trim().isEmpty() ? new String[0] : argsInputArea.getText().split(" ");
            
            javax.swing.JOptionPane.showMessageDialog(this,
                    "Saved.","Application Property Window",JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Same dialog steps as PinsetApplication.getFileFromDialog; a null result leaves the text
     * field unchanged in actionPerformed.
     */
    public File getFileFromDialog(){
        
        Frame fd_frame = null;
        
        FileDialog fd;
        
        try
        {
            fd = new FileDialog((Frame)null);
        }
        catch(java.lang.IllegalArgumentException e)
        {
            fd_frame = new Frame();
            fd = new FileDialog(fd_frame);
            fd_frame.dispose();
            fd_frame = null;
            
        }
        
        fd.setMode(FileDialog.LOAD);
        fd.setTitle("ファイルを選択してください。 Choose the file to open.");
        fd.setVisible(true);
        
        String fileLoadDialogDirectory;
        String fileLoadDialogFileName;
        
        fileLoadDialogDirectory = fd.getDirectory();
        fileLoadDialogFileName = fd.getFile();
        fd.dispose();
        
        if ((fileLoadDialogDirectory == null)
            ||(fileLoadDialogDirectory.length() == 0)
            ||(fileLoadDialogFileName == null)
            ||(fileLoadDialogFileName.length() == 0)
            )
        {
        }
        else if (new File(fileLoadDialogDirectory + fileLoadDialogFileName) != null)
        {
            return new File(fileLoadDialogDirectory + fileLoadDialogFileName);
        }
        
        return null;
    }
}
