/*
 * A form for setting a six-digit password kept in Credentials. activate rebuilds the form each
 * time: three information lines, which differ depending on whether a password of six or more
 * characters is stored, then a masked field filled with the stored value. onConfirm reads that
 * field and stores it.
 */
package obrano.ui;

import obrano.net.Credentials;

public class PasswordScreen extends ItemForm {

    private Credentials passwordStore;
    String [] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    public PasswordScreen() {
        passwordStore = new Credentials();
        passwordMask = MODE_MASKED;
    }

    public void activate() {
        setCaption("密码设置");
        setCommandListener(this);
        clearItems();
        boolean flag = hasPassword();
        if(!flag){
            addItem("请把短信中的密码");
            addItem("输入下面文本框中");
            addItem("请妥善保管此密码");
            addItem("密码", passwordStore.getPassword(), null, 6, digits);
        }else{
            addItem("您已经输入过密码");
            addItem("再次输入会覆盖已");
            addItem("有密码,退出按返回");
            addItem("密码", passwordStore.getPassword(), null, 6, digits);
        }
    }

    /**
     * Returns false only when a stored value shorter than six characters is read. Any exception,
     * including a null password, falls through to true.
     */
    private boolean hasPassword() {
        try {
            String passwd = passwordStore.getPassword();
            if (passwd.length() < 6)
                return false;
        }
        catch (Exception ex) {
        }

        return true;
    }    
    
    public void onConfirm() {
        String pwd;
        try {
            // Index 3 is the password field, the fourth item added in both branches of activate.
            pwd = getValue( 3 );
            // If reading the field or storing it throws, the exception is swallowed and the stored
            // password is left as it was.
            passwordStore.setPassword( pwd );
        }
        catch ( Exception ex ) {
            return;
        }
    }
}
