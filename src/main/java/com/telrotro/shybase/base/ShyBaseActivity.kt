/*
 * Base activity that builds its view model and view binding by reflection from the subclass's two
 * type arguments, then calls the subclass hooks in a fixed order inside onCreate. It also offers a
 * toast helper and at most one non-cancelable waiting dialog, which onDestroy dismisses.
 */
package com.telrotro.shybase.base

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * 基础 Activity：按泛型参数创建 [viewModel] 与 [binding]（binding 类的静态 inflate(LayoutInflater)）。
 * 顺序：viewModel -> [onCreateAfterSuper] -> binding/setContentView -> [onInitView] -> [initObserve]。
 */
abstract class ShyBaseActivity<VM : ViewModel, B : ViewBinding> : FragmentActivity() {
    lateinit var viewModel: VM
        private set
    lateinit var binding: B
        private set
    private var waitingDialog: ProgressDialog? = null

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read from the runtime class's direct superclass: index 0 is the view model class and
        // index 1 is the binding class.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        // A ViewModelProvider scoped to this activity returns the same instance after a
        // configuration change.
        viewModel = ViewModelProvider(this)[types[0] as Class<VM>]
        onCreateAfterSuper(savedInstanceState)
        // Calls the binding class's static inflate with a null receiver, for example
        // ActivityGroupDetailBinding.inflate.
        binding = (types[1] as Class<*>).getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as B
        setContentView(binding.root)
        onInitView(binding)
        initObserve()
    }

    open fun onCreateAfterSuper(bundle: Bundle?) {}

    open fun onInitView(binding: B) {}

    open fun initObserve() {}

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    @Suppress("DEPRECATION")
    fun showWaiting() {
        // A second call while a dialog is showing keeps that dialog, so dialogs don't stack.
        if (waitingDialog?.isShowing == true) return
        waitingDialog = ProgressDialog(this).apply {
            setCancelable(false)
            show()
        }
    }

    fun cancelWaiting() {
        waitingDialog?.dismiss()
        waitingDialog = null
    }

    override fun onDestroy() {
        cancelWaiting()
        super.onDestroy()
    }
}
